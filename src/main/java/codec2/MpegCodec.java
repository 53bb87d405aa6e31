/*
 * Provides a base for stream decoders plus helpers around them. writeAsync gates each input on a
 * sync point before calling the subclass's decode, which reports frames through a Listener.
 * FrameSink sits in that chain: it forwards every callback and converts decoded planes into
 * VideoFrame3 objects backed by two alternating int buffers owned by the outer codec. cropPlanes
 * trims macroblock-padded planes to picture size. Static factories in the nested classes parse an
 * FLV header and its tags into a reader, and build FLV and elementary-stream writers.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public abstract class MpegCodec implements MediaSink {
    /**
     * Holds two conversion buffers that stay null until the first converted frame. FrameSink
     * replaces both whenever the picture area changes.
     */
    private int[][] blockBuffers;
    /**
     * Counts converted frames; its low bit picks which buffer the next frame uses.
     */
    private int frameIndex;
    /**
     * Becomes true at the first sync point. Until then, inputs are dropped unless writeBuffer
     * accepts them.
     */
    private boolean started;

    public MpegCodec() {
        this.blockBuffers = new int[2][];
        this.frameIndex = 0;
        this.started = false;
    }

    public Object invoke(String name, Object... args) throws Exception {
        return InvocableMethod.throwMethodIsNotSupported(name);
    }

    /**
     * A sync point starts decoding. Other data is dropped only when writeBuffer refuses it and no
     * sync point has been seen yet. With the default methods every input counts as a sync point.
     * Decode failures are printed and passed to listener.onError rather than thrown.
     */
    public final void writeAsync(Object tag, ByteArray stream, Listener listener) {
        if (isSyncPoint(stream)) {
            this.started = true;
        } else if (!writeBuffer(stream) && !this.started) {
            return;
        }

        try {
            decode(tag, stream, listener);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onError(tag, ex);
        }
    }

    public final void getReader() {
    }

    /**
     * Does nothing by default; subclasses decode the data here and report through the listener.
     */
    public void decode(Object tag, ByteArray data, Listener listener) throws Exception {
    }

    /**
     * Refuses data by default, so before the first sync point writeAsync drops it.
     */
    public boolean writeBuffer(ByteArray data) {
        return false;
    }

    /**
     * Treats every input as a sync point by default.
     */
    public boolean isSyncPoint(ByteArray data) {
        return true;
    }

    /**
     * The width x height picture at the top left of 4:2:0 planes whose luma rows lie stride bytes
     * apart (whole macroblocks), as planes of exactly that size.
     */
    public static byte[][] cropPlanes(byte[][] planes, int stride, int width, int height) {
        // When the planes are already exact, returns the caller's array itself, not a copy.
        if (stride == width && planes[0].length == width * height) {
            return planes;
        }

        byte[][] cropped = new byte[3][];
        for (int p = 0; p < 3; ++p) {
            // Chroma planes use half the stride, width and height. With stride 368, width 360 and
            // height 200, each chroma row copies 180 bytes from a source row that starts every 184
            // bytes.
            int shift = p == 0 ? 0 : 1, w = width >> shift, h = height >> shift;
            cropped[p] = new byte[w * h];
            for (int row = 0; row < h; ++row) {
                System.arraycopy(planes[p], row * (stride >> shift), cropped[p], row * w, w);
            }
        }

        return cropped;
    }

    /**
     * Forwards every Listener callback to next. onFrames also converts the planes into a
     * VideoFrame3 and delivers it with onData when filter is null or reports itself cancelled.
     */
    public class FrameSink implements Listener {
        private MpegCodec owner;
        public Listener next;
        /**
         * Values 0, 1, 32, 33, 48 and 49 each select a YuvConverter routine. Any other value
         * passes the frame on unconverted.
         */
        public int mode;
        public Listener filter;

        public FrameSink() {
            this.owner = MpegCodec.this;
            this.next = null;
            this.mode = 0;
            this.filter = null;
        }

        public FrameSink(Listener listener) {
            this();
            this.next = listener;
        }

        public FrameSink attach(Listener listener) {
            this.next = listener;
            return this;
        }

        public final void onProgress(int current, int total, int[] p) {
            this.next.onProgress(current, total, p);
        }

        public final void onReady(Object tag) {
            this.next.onReady(tag);
        }

        /**
         * Sends the raw planes downstream before any conversion, so next sees onFrames and then
         * onData for the same picture.
         */
        public void onFrames(Object tag, int width, int height, byte[][] planes) {
            this.next.onFrames(tag, width, height, planes);
            if (this.filter == null || (this.filter.isCancelled())) {
                VideoFrame3 frame;

                // Reallocates the shared pair when it is absent or sized for another picture.
                // Because both buffers start null, the first frame always allocates.
                if (this.owner.blockBuffers[0] == null || this.owner.blockBuffers[0].length != width * height) {
                    this.owner.blockBuffers = YuvConverter.newPlanes(2, width, height);
                }

                // frameIndex masked by length minus one alternates buffers 0, 1, 0, and so on, so
                // frames N and N+2 share an array. The mask works only while the buffer count is a
                // power of two.
                frame = new VideoFrame3(width, height, this.owner.blockBuffers[(this.owner.frameIndex++) & (this.owner.blockBuffers.length - 1)], tag);
                switch (this.mode) {
                    case 0: {
                        YuvConverter.convertLimited(frame, planes);
                        break;
                    }
                    case 1: {
                        YuvConverter.convertFull(frame, planes);
                        break;
                    }
                    case 32: {
                        YuvConverter.convertLimitedPairs(frame, planes);
                        break;
                    }
                    case 33: {
                        YuvConverter.convertFullPairs(frame, planes);
                        break;
                    }
                    case 48: {
                        YuvConverter.convertLimitedPerPixel(frame, planes);
                        break;
                    }
                    case 49: {
                        YuvConverter.convertFullPerPixel(frame, planes);
                    }
                }

                // The frame is sent even when mode matched no case, holding the buffer as it was
                // last written.
                this.next.onData(frame);
            }

        }

        public final void onData(VideoFrame3 frame) {
            this.next.onData(frame);
        }

        public final void onError(Object tag, Exception error) {
            this.next.onError(tag, error);
        }

        /**
         * Reads the 9-byte FLV header and checks its three signature bytes and its flag bits (4
         * for audio, 1 for video). It then reads tags through BaseMath.readFlvTag until that
         * returns 0 or less, and builds a reader from the demuxer's source and tracks. A wrong
         * signature raises IllegalArgumentException.
         */
        public static ParsedMediaReader.ReaderState parseFlvHeader(SeekableInputStream src) throws IOException {
            byte[] header = new byte[9];
            src.read(header);
            if (header[0] == 70 && header[1] == 76 && header[2] == 86) {
                int version = header[3] & 255;
                boolean hasAudio = (header[4] & 4) != 0;
                boolean hasVideo = (header[4] & 1) != 0;
                // Reads the data offset as a big-endian 32-bit value. The long cast on the top
                // byte keeps offsets of 2^31 and above positive.
                long dataOffset = ((long) (header[5] & 255) << 24) + ((header[6] & 255) << 16) + ((header[7] & 255) << 8) + (header[8] & 255);
                FlvHeader flvHeader = new FlvHeader(version, hasAudio, hasVideo, dataOffset);
                // Skips any header bytes past the nine already read, plus the 4-byte
                // previous-tag-size field that follows the header. The usual offset of 9 skips
                // just 4 bytes.
                long skipSize = flvHeader.dataOffset - 9 + 4;

                if (skipSize > 0) {
                    src.skip(skipSize);
                }

                FlvDemuxer demuxer = new FlvDemuxer(flvHeader);

                while (BaseMath.readFlvTag(src, demuxer) > 0) {
                }

                return ParsedMediaReader.create(demuxer.source, new java.util.HashMap<String, Object>(), demuxer.tracks.values().toArray(new FlvTrack[demuxer.tracks.size()]));
            } else {
                throw new IllegalArgumentException("Unknown FLV file header!");
            }
        }

        /**
         * A shortcut that fixes the container and codec id.
         */
        public static IMediaWriter createMpegWriter(String name, OutputStream dst) throws IOException {
            return createMpegWriter(name, MediaContainer.H262, 18837174, dst);
        }

        /** An elementary-stream writer that puts the track's configuration first, as for MPEG-4 Part 2. */
        public static IMediaWriter createMpegWriter(String name, MediaContainer container, int codec, OutputStream dst) throws IOException {
            return new CodecFilterMediaWriter(name, container, codec, dst) {
                private byte[] configBytes;

                {
                    this.configBytes = null;
                }

                @Override
                public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo info, long timestamp, ByteArray payload) throws IOException {
                    this.writeConfig(info);
                    return super.writeTrackSample(info, timestamp, payload);
                }

                @Override
                public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo info, MediaData data) throws IOException {
                    this.writeConfig(info);
                    return super.writeTrackSample(info, data);
                }

                // Writes the track's codecConfig once, ahead of the first sample of a matching
                // track. Non-matching tracks skip it, and once configBytes is set no later sample
                // writes it again.
                private void writeConfig(MediaTrackInfo info) throws IOException {
                    if (!this.matchesCodec(info)) {
                        return;
                    }

                    if (this.configBytes == null && info.codecConfig != null) {
                        this.configBytes = info.codecConfig;
                        this.output.write(this.configBytes);
                    }
                }
            };
        }
    }

    /**
     * Counts onFrames calls and resets the count to zero whenever a new listener is attached.
     */
    public final class CountingSink extends FrameSink implements Listener {
        private int count;

        public CountingSink() {
            super();
            this.count = 0;
        }

        @Override
        public final FrameSink attach(Listener listener) {
            this.count = 0;
            return super.attach(listener);
        }

        @Override
        public final void onFrames(Object tag, int width, int height, byte[][] p) {
            ++this.count;
            super.onFrames(tag, width, height, p);
        }
    }

    /**
     * A fixed ring of 16 frame slots that take reads in cursor order.
     */
    public final class SampleQueue {
        public final BufferedFrame[] slots;
        private int cursor;

        public SampleQueue() {
            this.slots = new BufferedFrame[16];
        }

        /**
         * Returns null without advancing when the current slot is empty, so a gap stalls reading
         * until that slot is filled. cursor & 15 wraps from slot 15 back to 0.
         */
        public final BufferedFrame take() {
            int slot = this.cursor & 15;
            if (this.slots[slot] == null) {
                return null;
            }

            BufferedFrame frame = this.slots[slot];
            this.slots[slot] = null;
            ++this.cursor;
            return frame;
        }

        public final void clear() {
            this.cursor = 0;

            for (int i = 0; i < 16; ++i) {
                this.slots[i] = null;
            }
        }

        /**
         * Writes the FLV file header and a zero previous-tag size, then returns a writer that
         * emits each sample as an FLV tag. The first sample of each distinct track is preceded by
         * a configuration tag when its codec has one.
         */
        public static IMediaWriter createFlvWriter(String name, OutputStream dst) throws IOException {
            FlvHeader flvHeader = new FlvHeader();
            OutputStream output = dst;

            // The nine bytes are the signature, the version, the audio and video flags (4 and 1),
            // and the data offset. The offset is held in the last byte, with the three bytes
            // before it zero.
            byte[] header = new byte[]{70, 76, 86, ((byte) flvHeader.version), ((byte) ((flvHeader.audio ? 4 : 0) + (flvHeader.video ? 1 : 0))), 0, 0, 0, ((byte) ((int) flvHeader.dataOffset))};

            output.write(header);
            BinaryIo.writeIntBE(output, 0);

            // 13 equals the bytes already written: 9 of header plus 4 of size.
            return new StreamMediaWriter(name, MediaContainer.FLV, dst, 13L) {
                // Records tracks that have already received their configuration tag, compared by
                // MediaTrackInfo equality.
                private Set<MediaTrackInfo> tracks;

                {
                    this.tracks = new HashSet<MediaTrackInfo>();
                }

                @Override
                public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo info, long timestamp, ByteArray payload) throws IOException {
                    ByteArray configHeader;
                    ByteArray tagHeader = null;
                    if (!this.tracks.contains(info)) {
                        this.tracks.add(info);
                        switch (info.codec) {
                            case 18837176: {
                                configHeader = VideoTags.avcSequenceHeader;
                                break;
                            }
                            case 3210752: {
                                configHeader = AudioTags.aacHeaderZero;
                                break;
                            }
                            default: {
                                configHeader = ByteArrays.EMPTY;
                            }
                        }

                        // Codecs outside the two cases get an empty header and no configuration
                        // tag.
                        if (configHeader.length > 0) {
                            this.writeTag(info, timestamp, configHeader, new ByteArray(info.codecConfig));
                        }
                    }

                    switch (info.type) {
                        case 0: {
                            switch (info.codec) {
                                case 3207552: {
                                    // Builds the one-byte audio tag header. Its last argument is 0
                                    // when the payload's object type reads as 1, and 1 otherwise.
                                    tagHeader = new ByteArray(new byte[]{((byte) AudioTags.buildConfigByte(2, 3, BitReader.readObjectType(BitReader.unpack(payload)) == 1 ? 0 : 1))});
                                    break;
                                }
                                default: {
                                    tagHeader = AudioTags.getHeader(info.codec);
                                }
                            }

                            // Audio returns here. Video falls through with a header that depends
                            // on whether the payload is a keyframe, and other track types get an
                            // empty header.
                            return this.writeTag(info, timestamp, tagHeader == null ? ByteArrays.EMPTY : tagHeader, payload);
                        }
                        case 1: {
                            tagHeader = VideoTags.getTagHeader(info.codec, VideoCodec.isVideoKeyFrame(info.codec, payload));
                            break;
                        }
                    }

                    return this.writeTag(info, timestamp, tagHeader == null ? ByteArrays.EMPTY : tagHeader, payload);
                }

                @Override
                public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo info, MediaData data) throws IOException {
                    return this.writeTrackSample(info, data.timestamp, MediaDataFactory.getMediaDataPayload(data));
                }

                // Emits one FLV tag in this order: a type byte (8 audio, 9 video, 18 script data,
                // 0 otherwise), a 24-bit size, the timestamp's low 24 bits, its upper byte, and a
                // zero 3-byte stream id. Then come the header bytes, the payload through the base
                // writer, and finally the previous-tag size len + 11.
                private IMedia.ITrackSample writeTag(MediaTrackInfo track, long timestampMs, ByteArray header, ByteArray payload) throws IOException {
                    int len = header.length + payload.length;
                    OutputStream out = this.output;
                    int rawType = 0;
                    switch (track.type) {
                        case 0: {
                            rawType = 8;
                            break;
                        }
                        case 1: {
                            rawType = 9;
                            break;
                        }
                        case 2: {
                            rawType = 18;
                            break;
                        }
                    }

                    out.write(rawType);
                    BinaryIo.writeMediumBE(out, len);
                    // A timestamp of 0x1234567 ms splits into 0x234567 here and 0x01 in the
                    // extension byte.
                    BinaryIo.writeMediumBE(out, ((int) timestampMs) & 16777215);
                    out.write(((int) (timestampMs >> 24)) & 255);
                    out.write(0);
                    out.write(0);
                    out.write(0);
                    if (header.length > 0) {
                        this.output.write(header.array, header.offset, header.length);
                    }

                    IMedia.ITrackSample sample = super.writeTrackSample(track, timestampMs, payload);
                    // 11 is the fixed tag header size, so a 100-byte body records 111.
                    BinaryIo.writeIntBE(this.output, len + 11);

                    return sample;
                }
            };
        }
    }
}
