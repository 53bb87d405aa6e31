package codec2;

import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.List;
import java.util.Map;

/**
 * MPEG-TS program tables and PES headers: the PAT on PID 0 names the PMT PIDs, and each PMT maps
 * its elementary PIDs to track builders (H.264 and AAC) or to a sink that drops them.
 */
public final class PesParser {

    private PesParser() {
    }

    /** PES header fields: the optional header length after the 9 fixed bytes, and PTS/DTS. */
    public static final class PesHeader {
        public final int headerLength;
        public final long presentationTime;
        public final long decodeTime;

        public PesHeader(int headerLength, long presentationTime, long decodeTime) {
            this.headerLength = headerLength;
            this.presentationTime = presentationTime;
            this.decodeTime = decodeTime;
        }
    }

    /** Reads the PES header at off; the decode time is the presentation time when absent. */
    public static PesHeader readHeader(byte[] data, int off) {
        final int flags = data[off + 7] & 0xFF;
        final int headerLength = data[off + 8] & 0xFF;
        final long pts = (flags & 0x80) != 0 ? BaseMath.readSpliceTimestamp(data, off + 9) : 0;
        final long dts = (flags & 0x40) != 0 ? BaseMath.readSpliceTimestamp(data, off + 14) : pts;
        return new PesHeader(headerLength, pts, dts);
    }

    /** Creates the builder for a PMT stream type; all builders add their track to one list. */
    public static final class PesTrackRegistry {
        private final List<MediaTrackInfo> trackInfos;

        public PesTrackRegistry(List<MediaTrackInfo> trackInfos) {
            this.trackInfos = trackInfos;
        }

        public MediaSink.Listener createHandler(int streamType) {
            switch (streamType) {
                case 0x1B:
                    return new MpegTsReader.TsDemuxState.AvcTrackBuilder(trackInfos);
                case 0x0F:
                    return new MpegTsReader.TsDemuxState.AacTrackBuilder(trackInfos);
                default:
                    return new MpegTsReader.TsDemuxState.NullTrackSink();
            }
        }
    }

    /**
     * Reads a PSI section: the PAT registers a dispatcher for each PMT PID, a PMT registers a
     * builder for each elementary PID it lists.
     */
    public static final class PesDispatcher implements MediaSink.Listener {
        private final PesTrackRegistry registry;
        private final Map<Integer, MediaSink.Listener> handlers;

        public PesDispatcher(PesTrackRegistry registry, Map<Integer, MediaSink.Listener> handlers) {
            this.registry = registry;
            this.handlers = handlers;
        }

        @Override
        public void writePacket(int packetIndex, PacketFlags flags, byte[] data, int offset, int length) {
            if (!flags.isKeyFrame() || length < 1) {
                return;
            }
            final int table = offset + 1 + (data[offset] & 0xFF);
            final int tableId = data[table] & 0xFF;
            final int sectionLength = BinaryIo.readShortBE(data, table + 1) & 0xFFF;
            // entries end before the 4-byte CRC
            final int end = Math.min(table + 3 + sectionLength - 4, offset + length);
            if (tableId == 0x00) {
                for (int p = table + 8; p + 4 <= end; p += 4) {
                    final int program = BinaryIo.readShortBE(data, p);
                    final int pid = BinaryIo.readShortBE(data, p + 2) & 0x1FFF;
                    if (program != 0 && !handlers.containsKey(pid)) {
                        handlers.put(pid, new PesDispatcher(registry, handlers));
                    }
                }
            } else if (tableId == 0x02) {
                final int infoLength = BinaryIo.readShortBE(data, table + 10) & 0xFFF;
                for (int p = table + 12 + infoLength; p + 5 <= end; ) {
                    final int type = data[p] & 0xFF;
                    final int pid = BinaryIo.readShortBE(data, p + 1) & 0x1FFF;
                    if (!handlers.containsKey(pid)) {
                        handlers.put(pid, registry.createHandler(type));
                    }
                    p += 5 + (BinaryIo.readShortBE(data, p + 3) & 0xFFF);
                }
            }
        }
    }
}
