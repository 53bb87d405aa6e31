package codec2;

import com.quanoria.io.ByteArray;

import java.io.IOException;

import com.fluendo.jheora.Comment;
import com.fluendo.jheora.Info;
import com.fluendo.jheora.PixelFormat;
import com.fluendo.jheora.State;
import com.fluendo.jheora.YUVBuffer;
import com.jcraft.jogg.Packet;

/**
 * Theora video track decoder. Takes one packet per sample, with the three header packets as
 * config (one after another, or Xiph-laced); the decoding engine is jheora. Pictures leave
 * through the FrameSink cropped to the picture region, as planar 4:2:0, 4:2:2 or 4:4:4.
 */
public final class EmptyFrameDecoder extends MpegCodec
{
    private final Info info = new Info();
    private final State state = new State();
    private final YUVBuffer buffer = new YUVBuffer();
    private final FrameSink processor = new FrameSink();

    public EmptyFrameDecoder(final ByteArray config)
    {
        if (config != null && config.length > 0) {
            final int[] starts = BaseMath.findHeaderStarts(config.array, config.offset, 42, 0);
            final Comment comment = new Comment();
            info.decodeHeader(comment, packet(config.array, starts[0], starts[1] - starts[0], 1));
            info.decodeHeader(comment, packet(config.array, starts[1], starts[2] - starts[1], 0));
            info.decodeHeader(comment, packet(config.array, starts[2], config.offset + config.length - starts[2], 0));
            state.decodeInit(info);
            // the converter for the chroma subsampling: 4:2:0, 4:2:2 (pairs) or 4:4:4 (per pixel)
            processor.mode = info.pixel_fmt == PixelFormat.TH_PF_444 ? 48 : info.pixel_fmt == PixelFormat.TH_PF_422 ? 32 : 0;
        }
    }

    @Override
    public final int getTrackCount()
    {
        return 0x14c710e;
    }

    @Override
    public final void decode(final Object userData, final ByteArray data, final Listener bitReader) throws IOException
    {
        final int result = state.decodePacketin(packet(data.array, data.offset, data.length, 0));
        if (result < 0)
            throw new IOException("Theora packet not decoded: " + result);
        state.decodeYUVout(buffer);
        // the engine's rows run from the top with a negative stride; the picture offset counts from the top
        final int shiftX = processor.mode == 48 ? 0 : 1, shiftY = processor.mode == 0 ? 1 : 0;
        final int width = info.frame_width, height = info.frame_height;
        final int[] offsets = {buffer.y_offset, buffer.u_offset, buffer.v_offset};
        final byte[][] planes = new byte[3][];
        for (int p = 0; p < 3; ++p) {
            final int sx = p == 0 ? 0 : shiftX, sy = p == 0 ? 0 : shiftY, w = width >> sx, h = height >> sy;
            final int stride = p == 0 ? buffer.y_stride : buffer.uv_stride;
            planes[p] = new byte[w*h];
            for (int r = 0; r < h; ++r)
                for (int c = 0, i = offsets[p] + ((info.offset_y >> sy) + r)*stride + (info.offset_x >> sx); c < w; ++c)
                    planes[p][r*w + c] = (byte) buffer.data[i + c];
        }
        processor.attach(bitReader).onFrames(userData, width, height, planes);
    }

    private static Packet packet(final byte[] data, final int offset, final int length, final int first)
    {
        final Packet packet = new Packet();
        packet.packet_base = data;
        packet.packet = offset;
        packet.bytes = length;
        packet.b_o_s = first;
        return packet;
    }
}
