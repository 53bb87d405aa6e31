package codec2;

/**
 * Sample indexes of the single-track containers (IVF, Y4M, MP3, ADTS) and the elementary video
 * streams, for BaseMath.openOtherContainerReader.
 */
public final class OtherContainerReaders {

    private OtherContainerReaders() {
    }

    /**
     * Reads H.264/H.265 elementary-stream samples, whose slices start 4 bytes before each NAL
     * unit, and puts each NAL unit's big-endian length in those 4 bytes, as MP4 and the other
     * containers hand them on.
     */
    static final class NalUnitReader extends IndexedMediaReader {
        NalUnitReader(final String id, final com.quanoria.uv.media.core.MediaContainer container,
                final SeekableInputStream in, final TrackIndex index) {
            super(id, container, in, in, index);
        }

        @Override
        public com.quanoria.io.ByteArray readTrackSample(final com.quanoria.uv.media.core.IMedia.ITrackSample sample,
                final byte[] scratch, final int flags) throws java.io.IOException {
            final com.quanoria.io.ByteArray data = super.readTrackSample(sample, scratch, flags);
            if (sample instanceof com.quanoria.uv.media.util.MediaUtils.TrackSampleX2) {
                int pos = data.offset;
                for (final com.quanoria.uv.media.util.MediaUtils.TrackSampleX2.Slice slice
                        : ((com.quanoria.uv.media.util.MediaUtils.TrackSampleX2) sample).slices) {
                    BinaryIo.writeIntBE(data.array, pos, slice.size - 4);
                    pos += slice.size;
                }
            } else if (data.length >= 4) {
                BinaryIo.writeIntBE(data.array, data.offset, data.length - 4);
            }
            return data;
        }
    }

    /**
     * Finds the start codes of an elementary video stream and calls writeRange with the position
     * after each 00 00 01 prefix (after 00 00 8x, the picture start code, for H.263) and the
     * bytes up to the next prefix, then writeFrom with the stream length.
     */
    public static void scanStartCodes(final SeekableInputStream in, final MediaSink.Listener listener,
            final boolean h263) throws java.io.IOException {
        final long length = in.position() + in.available();
        final java.util.List<Long> starts = new java.util.ArrayList<>();
        final byte[] buf = new byte[65536];
        long base = in.position();
        int carry = 0, n;
        while ((n = in.read(buf, carry, buf.length - carry)) > 0) {
            final int end = carry + n;
            for (int i = 0; i + 2 < end; i++) {
                if (buf[i] == 0 && buf[i + 1] == 0
                        && (h263 ? (buf[i + 2] & 0xFC) == 0x80 : buf[i + 2] == 1)) {
                    starts.add(base + i + 3);
                    i += 2;
                }
            }
            final int keep = Math.min(2, end);
            System.arraycopy(buf, end - keep, buf, 0, keep);
            base += end - keep;
            carry = keep;
        }
        for (int i = 0; i < starts.size(); i++) {
            final long pos = starts.get(i);
            long next = i + 1 < starts.size() ? starts.get(i + 1) - 3 : length;
            if (!h263 && i + 1 < starts.size() && next > pos) {
                // a zero byte before the next prefix belongs to a 4-byte start code
                in.seek(next - 1);
                if (in.read() == 0) {
                    next--;
                }
            }
            listener.writeRange(in, pos, next - pos);
        }
        listener.writeFrom(in, length);
    }

    /** IVF: the file header, then frames each after a 12-byte header (size, 64-bit pts). */
    static ContainerMediaFileReader.ReaderSource readIvfTrack(final SeekableInputStream in) throws java.io.IOException {
        final IvfFile.IvfHeader header = IvfFile.read(in);
        final int codec = IvfFile.toCodecId(header);
        final com.quanoria.uv.media.util.MediaSampleFactory factory = new com.quanoria.uv.media.util.MediaSampleFactory();
        final java.util.List<com.quanoria.uv.media.core.IMedia.ITrackSample> samples = new ChunkedList<>();
        byte[] config = null;
        while (in.available() >= 12) {
            final int size = BinaryIo.readIntLE(in);
            final long pts = BinaryIo.readLongLE(in);
            final long offset = in.position();
            if (size < 0 || size > in.available()) {
                break;
            }
            final byte[] head = BinaryIo.readBytes(in, Math.min(size, 16));
            if (config == null) {
                // the first frame carries the picture size
                in.seek(offset);
                config = BinaryIo.readBytes(in, size);
            }
            final boolean key = CodecUtil.isKeyFrame(codec, new com.quanoria.io.ByteArray(head));
            samples.add(factory.createMediaSample(pts * 1000 * header.timebaseNum / header.timebaseDen, key, offset, size));
            in.seek(offset + size);
        }
        return new ContainerMediaFileReader.ReaderSource(
                com.quanoria.uv.media.util.MediaUtils.createMediaTrackInfo(0, codec, config, samples), samples);
    }

    /**
     * Y4M: the header line, then each frame as FRAME with optional tags and w*h*3/2 bytes of
     * I420. The codec config holds the width and height as two big-endian 16-bit values.
     */
    static ContainerMediaFileReader.ReaderSource readY4mTrack(final SeekableInputStream in) throws java.io.IOException {
        final Y4mIo.Y4mHeader header = Y4mIo.readHeader(in);
        final int width = header.getWidth(), height = header.getHeight();
        final float rate = header.getFrameRate() > 0 ? header.getFrameRate() : 25;
        final int size = width * height + 2 * (((width + 1) / 2) * ((height + 1) / 2));
        final com.quanoria.uv.media.util.MediaSampleFactory factory = new com.quanoria.uv.media.util.MediaSampleFactory();
        final java.util.List<com.quanoria.uv.media.core.IMedia.ITrackSample> samples = new ChunkedList<>();
        while (in.available() > 5) {
            in.skip(5); // FRAME
            Y4mIo.readTags(in);
            final long offset = in.position();
            if (in.available() < size) {
                break;
            }
            samples.add(factory.createMediaSample(IndexedMediaReader.timestampMillis(samples.size(), rate), true, offset, size));
            in.seek(offset + size);
        }
        final byte[] config = new byte[4];
        BinaryIo.writeShortBE(config, 0, width);
        BinaryIo.writeShortBE(config, 2, height);
        return new ContainerMediaFileReader.ReaderSource(
                com.quanoria.uv.media.util.MediaUtils.createMediaTrackInfo(0, 26843545, config, samples), samples);
    }

    private static final int[][] MPEG_AUDIO_BITRATES = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},   // V1 L1
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},      // V1 L2
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},       // V1 L3
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},      // V2 L1
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}            // V2 L2, L3
    };

    /** The sample rate of an MPEG audio frame header. */
    static int mpegAudioRate(final int header) {
        return BitReader.getMp3Info(new byte[] {0, (byte) (header >> 16), (byte) (header >> 8), (byte) header}) & 0xFFFFFF;
    }

    /** The samples of one MPEG audio frame. */
    static int mpegAudioSamples(final int header) {
        final int layer = 4 - ((header >> 17) & 3);
        return layer == 1 ? 384 : (layer == 3 && ((header >> 19) & 3) != 3) ? 576 : 1152;
    }

    /** The length in bytes of the MPEG audio frame that starts with this header. */
    static int mpegAudioFrameLength(final int header) {
        final boolean v1 = ((header >> 19) & 3) == 3;
        final int layer = 4 - ((header >> 17) & 3);
        final int bitrate = MPEG_AUDIO_BITRATES[v1 ? layer - 1 : (layer == 1 ? 3 : 4)][(header >> 12) & 15] * 1000;
        final int rate = mpegAudioRate(header);
        final int pad = (header >> 9) & 1;
        if (layer == 1) {
            return (12 * bitrate / rate + pad) * 4;
        }
        return (layer == 3 && !v1 ? 72 : 144) * bitrate / rate + pad;
    }

    /** MP3: ID3 tags are skipped, and so is a Xing/Info frame; the config is the first header. */
    static ContainerMediaFileReader.ReaderSource readMp3Track(final SeekableInputStream in) throws java.io.IOException {
        final com.quanoria.uv.media.util.MediaSampleFactory factory = new com.quanoria.uv.media.util.MediaSampleFactory();
        final java.util.List<com.quanoria.uv.media.core.IMedia.ITrackSample> samples = new ChunkedList<>();
        byte[] config = null;
        SampleClock clock = null;
        int header;
        while ((header = ID3Parser.findFrameHeader(in)) != -1) {
            if (!BitReader.isMpegAudioHeader(header)) {
                ID3Parser.readId3Tag(in, header);
                continue;
            }
            final long offset = in.position() - 4;
            final int length = mpegAudioFrameLength(header);
            if (length <= 4 || length - 4 > in.available()) {
                break;
            }
            final byte[] body = BinaryIo.readBytes(in, Math.min(40, length - 4));
            final String tag = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
            in.seek(offset + length);
            if (clock == null) {
                if (tag.contains("Xing") || tag.contains("Info")) {
                    continue;
                }
                config = new byte[4];
                BinaryIo.writeIntBE(config, 0, header);
                clock = new SampleClock(mpegAudioRate(header));
            }
            samples.add(factory.createAudioSample(clock.currentTime(), offset, length));
            clock.advance(mpegAudioSamples(header));
        }
        return new ContainerMediaFileReader.ReaderSource(
                com.quanoria.uv.media.util.MediaUtils.createMediaTrackInfo(0, 3207552, config, samples), samples);
    }

    /** ADTS AAC: each sample is a raw frame without its ADTS header; the config is the ASC. */
    static ContainerMediaFileReader.ReaderSource readAdtsTrack(final SeekableInputStream in) throws java.io.IOException {
        final com.quanoria.uv.media.util.MediaSampleFactory factory = new com.quanoria.uv.media.util.MediaSampleFactory();
        final java.util.List<com.quanoria.uv.media.core.IMedia.ITrackSample> samples = new ChunkedList<>();
        byte[] config = null;
        SampleClock clock = null;
        final byte[] header = new byte[7];
        while (in.available() >= 7) {
            final long offset = in.position();
            in.read(header);
            if ((header[0] & 0xFF) != 0xFF || (header[1] & 0xF0) != 0xF0) {
                break;
            }
            final int length = ((header[3] & 3) << 11) | ((header[4] & 0xFF) << 3) | ((header[5] & 0xFF) >> 5);
            if (length < 7) {
                break;
            }
            if (clock == null) {
                final int profile = (header[2] >> 6) & 3, rateIndex = (header[2] >> 2) & 15;
                final int channels = ((header[2] & 1) << 2) | ((header[3] >> 6) & 3);
                final int asc = ((profile + 1) << 11) | (rateIndex << 7) | (channels << 3);
                config = new byte[] {(byte) (asc >> 8), (byte) asc};
                clock = new SampleClock(TableConstants.SAMPLE_RATES[rateIndex]);
            }
            // the raw frame after the header and its CRC, as MP4, MKV and FLV hold AAC
            final int headerLength = (header[1] & 1) == 0 ? 9 : 7;
            samples.add(factory.createAudioSample(clock.currentTime(), offset + headerLength, length - headerLength));
            clock.advance(1024 * ((header[6] & 3) + 1));
            in.seek(Math.min(offset + length, offset + 7 + in.available()));
        }
        return new ContainerMediaFileReader.ReaderSource(
                com.quanoria.uv.media.util.MediaUtils.createMediaTrackInfo(0, 3210752, config, samples), samples);
    }
}
