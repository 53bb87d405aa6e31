/*
 * Decodes H.264 samples one at a time and hands pictures on in display order. The constructor
 * reads the NAL length size and the parameter sets from an avcC record, or marks the stream as
 * Annex B. decode splits each sample into NAL units and lets the engine decode them into planes
 * sized from the latest SPS. It then crops and re-biases the result and files it in a sixteen-slot
 * ring keyed by picture order count. An IDR picture first empties the ring, and every sample ends
 * in either frames or onReady for its tag.
 */
package codec2;

import com.quanoria.io.ByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.Frame;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Rect;

/**
 * H.264 video track decoder. Takes AVCC samples (length-prefixed NAL units) with the avcC record
 * as config, or, without an avcC record (AVI), Annex B samples (start codes); the decoding engine
 * is jcodec's H264Decoder. Pictures leave in display order through the SampleQueue, cropped, as
 * planar 4:2:0.
 */
public final class H264Decoder extends MpegCodec {
    private final org.jcodec.codecs.h264.H264Decoder engine = new org.jcodec.codecs.h264.H264Decoder();
    private final FrameSink processor = new FrameSink();
    private final SampleQueue queue = new SampleQueue();
    private int lengthSize = 4;
    private boolean annexB;
    private int taken = 0;
    private int width;
    private int height;
    private int codedWidth;
    private int codedHeight;

    public H264Decoder(final ByteArray config) {
        // Applies to records of seven bytes or more. Bytes 0 to 3 come before the length-size
        // byte, whose low two bits plus one give the NAL length width (3 gives 4), and the byte
        // after it counts the SPS entries in its low five bits.
        if (config != null && config.length > 6) {
            final byte[] data = config.array;
            int pos = config.offset + 4;
            lengthSize = (data[pos++] & 3) + 1;
            final List<ByteBuffer> sps = new ArrayList<ByteBuffer>();
            final List<ByteBuffer> pps = new ArrayList<ByteBuffer>();
            for (int n = data[pos++] & 31; n > 0; --n) {
                final int size = BinaryIo.readShortBE(data, pos);
                // the parameter set without its NAL header byte
                sps.add(ByteBuffer.wrap(data, pos + 3, size - 1).slice());
                // Each entry is a two-byte size followed by the NAL unit, so the next entry starts
                // 2 + size bytes on.
                pos += 2 + size;
            }
            for (int n = data[pos++] & 255; n > 0; --n) {
                final int size = BinaryIo.readShortBE(data, pos);
                pps.add(ByteBuffer.wrap(data, pos + 3, size - 1).slice());
                pos += 2 + size;
            }
            engine.addSps(sps);
            engine.addPps(pps);
            for (final ByteBuffer set : sps)
                readSize(set);
        } else
            annexB = true;
    }

    public final int getTrackCount() {
        return 18837176;
    }

    @Override
    public final boolean isSyncPoint(final ByteArray data) {
        return CodecUtil.isKeyFrame(18837176, annexB ? CodecUtil.convertAnnexB(data) : data);
    }

    @Override
    public final void decode(final Object tag, final ByteArray array, final Listener listener) throws Exception {
        // split the sample into its NAL units, in a copy: the engine edits them in place
        final List<ByteBuffer> nals = new ArrayList<ByteBuffer>();
        // Annex B samples are converted and then read with the default 4-byte lengths; avcC
        // samples are copied so the caller's array is left as it was.
        final byte[] data = annexB ? CodecUtil.convertAnnexB(array).array : Arrays.copyOfRange(array.array, array.offset, array.offset + array.length);
        boolean idr = false;
        for (int pos = 0, end = data.length; pos + lengthSize <= end; ) {
            int size = 0;
            for (int i = 0; i < lengthSize; ++i)
                size = (size << 8) + (data[pos++] & 255);
            // A zero or overrunning length ends the split, keeping the NAL units already found.
            if (size <= 0 || pos + size > end)
                break;
            // The NAL type is the low five bits: 5 marks an IDR slice and 7 an SPS, whose size
            // then sets the planes for this decode.
            idr |= (data[pos] & 31) == 5;
            if ((data[pos] & 31) == 7)
                readSize(ByteBuffer.wrap(data, pos + 1, size - 1).slice());
            nals.add(ByteBuffer.wrap(data, pos, size).slice());
            pos += size;
        }
        // The planes are 4:2:0 at the coded size: 1920x1088 gives 2088960 luma bytes and 522240
        // bytes for each chroma plane.
        final Frame frame = nals.isEmpty() ? null : engine.decodeFrameFromNals(nals, new byte[][]{new byte[codedWidth*codedHeight], new byte[codedWidth*codedHeight >> 2], new byte[codedWidth*codedHeight >> 2]});
        if (frame == null) {
            processor.attach(listener).onReady(tag);
            return;
        }
        if (idr) {
            // an IDR picture starts a new display order: hand on what is left of the old one
            for (int i = 0; i < 16; ++i) {
                // Starts at slot taken mod 16, so the frames left over go out in ring order from
                // the current taken count.
                final BufferedFrame left = queue.slots[(taken + i) & 15];
                if (left != null)
                    deliver(left);
            }
            queue.clear();
            taken = 0;
        }
        final Rect crop = frame.getCrop();
        // The crop origin is rounded down to even so that halving it lands on the matching chroma
        // sample.
        final int x = crop == null ? 0 : crop.getX() & ~1, y = crop == null ? 0 : crop.getY() & ~1;
        final int width = crop == null ? frame.getWidth() : crop.getWidth();
        final int height = crop == null ? frame.getHeight() : crop.getHeight();
        final byte[][] planes = new byte[][]{new byte[width*height], new byte[(width>>1)*(height>>1)], new byte[(width>>1)*(height>>1)]};
        for (int p = 0; p < 3; ++p) {
            final byte[] src = frame.getPlaneData(p), dst = planes[p];
            final int stride = frame.getPlaneWidth(p), s = p == 0 ? 0 : 1, w = width >> s;
            // the engine keeps samples as value - 128
            for (int r = 0, h = height >> s; r < h; ++r)
                for (int c = 0, i = ((y >> s) + r)*stride + (x >> s), o = r*w; c < w; ++c)
                    dst[o + c] = (byte)(src[i + c] + 128);
        }
        this.width = width;
        this.height = height;
        // POC steps by two per frame, so POC 10 goes to slot 5, and POC 42 lands in slot 5 again
        // sixteen frames later.
        queue.slots[(frame.getPOC() >> 1) & 15] = new BufferedFrame(tag, frame.getPOC(), planes, listener);
        BufferedFrame next;
        boolean ready = false;
        while ((next = queue.take()) != null) {
            ++taken;
            deliver(next);
            ready = true;
        }
        // With no picture ready, the listener still hears of the tag.
        if (!ready)
            processor.attach(listener).onReady(tag);
    }

    // the coded picture size from a sequence parameter set without its NAL header byte
    private void readSize(final ByteBuffer sps) {
        final byte[] copy = new byte[sps.remaining()];
        sps.duplicate().get(copy);
        final SeqParameterSet set = H264Utils.readSPS(ByteBuffer.wrap(copy));
        // Macroblocks are 16 pixels, so a picWidthInMbsMinus1 of 119 gives 1920; without
        // frame_mbs_only a map unit covers two macroblock rows, hence the shift of 5.
        codedWidth = (set.picWidthInMbsMinus1 + 1) << 4;
        codedHeight = (set.picHeightInMapUnitsMinus1 + 1) << (set.frameMbsOnlyFlag ? 4 : 5);
    }

    private void deliver(final BufferedFrame frame) {
        processor.attach(frame.callback).onFrames(frame.tag, width, height, frame.data);
    }
}
