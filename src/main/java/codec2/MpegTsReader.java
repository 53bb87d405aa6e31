/*
 * Reads an MPEG transport stream. The constructor scans the data source once in 188-byte packets
 * and checks and steps over each adaptation field. It then hands the payload to the listener
 * registered for the packet's PID in a TsDemuxState map, which starts out holding a PID 0
 * dispatcher. The AVC and AAC builders record, for each sample, which packets hold its bytes, and
 * on release each appends a finished track. Samples are later read back by seeking into those
 * packets, and AVC samples are rewritten from start-code form into length-prefixed NAL units.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.InterleavedTrackSamplesIterator;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MpegTsReader extends AbstractMediaFileReader implements IMediaFileReader {

    private final SeekableInputStream input;
    private final SeekableInputStream dataSource;
    private final TsTrackList tracks;

    public MpegTsReader(String filename, SeekableInputStream input, SeekableInputStream dataSource) throws IOException {
        super(filename, MediaContainer.MPEG_TS);
        this.input = input;
        this.dataSource = dataSource;
        final SeekableInputStream source = dataSource;
        final TsDemuxState state = new TsDemuxState();
        // Counts down whole 188-byte packets from the byte count available at the start.
        int bytesRemaining = source.available();
        byte[] packet = new byte[188];
        while (bytesRemaining > 0) {
            bytesRemaining -= 188;
            source.read(packet);
            final byte[] packetData = packet;
            final TsDemuxState demux = state;
            // packetCount starts at -1, so the first packet gets index 0. Sample ranges store this
            // index, and readSample turns it back into a byte position in the stream.
            state.packetCount++;
            // The 4-byte packet header is read big-endian. Bit 0x20 of its last byte says an
            // adaptation field follows, and that field's length byte at index 4 goes into
            // PacketFlags.
            int flags = BinaryIo.readIntBE(packetData, 0);
            boolean adaptation = (flags & 0x20) != 0;
            PacketFlags packetFlags = adaptation ?
                    new PacketFlags(flags, packetData[4] & 0xff)
                    : new PacketFlags(flags);
            boolean payload = (packetFlags.flags & 0x10) != 0;
            if (payload) {
                MediaSink.Listener handler;
                // The adaptation length byte takes one byte itself. For example, a length of 7
                // puts the payload at 4 + 1 + 7 = 12, leaving 176 payload bytes.
                int headerOffset = 4 + ((packetFlags.flags & 0x20) != 0 ? 1 : 0);
                // A length that would run past the 188-byte packet throws here instead of
                // producing a negative payload length.
                if (headerOffset + packetFlags.extra > packetData.length) {
                    throw new IOException("Invalid adaptation field length");
                }
                if (packetFlags.extra > 0) {
                    // walk the adaptation field; its values are not kept
                    int position = headerOffset;
                    byte[] data = packetData;
                    int adaptationEnd = headerOffset + packetFlags.extra;
                    // Each field is read only after checkBounds confirms it fits inside the
                    // adaptation field. Flag bits are tested from bit 4 down, in the order the
                    // fields appear.
                    checkBounds(position, 1, adaptationEnd);
                    int adaptationFlags = data[position] & 0xff;
                    position++;
                    if (((adaptationFlags >> 4) & 1) != 0) {
                        checkBounds(position, 6, adaptationEnd);
                        BaseMath.readClockReference(data, position);
                        position += 6;
                    }
                    if (((adaptationFlags >> 3) & 1) != 0) {
                        checkBounds(position, 6, adaptationEnd);
                        BaseMath.readClockReference(data, position);
                        position += 6;
                    }
                    if (((adaptationFlags >> 2) & 1) != 0) {
                        position++;
                    }
                    if (((adaptationFlags >> 1) & 1) != 0) {
                        checkBounds(position, 1, adaptationEnd);
                        int len = data[position] & 0xff;
                        checkBounds(position + 1, len, adaptationEnd);
                        byte[] bstr = new byte[len];
                        for (int i = 0; i < bstr.length; i++) {
                            bstr[i] = data[position + 1 + i];
                        }
                        position += len + 1;
                    }
                    // The extension field skips a length byte, then reads a flags byte that
                    // selects up to three further fields of 2, 3 and 5 bytes.
                    if ((adaptationFlags & 1) != 0) {
                        checkBounds(position, 2, adaptationEnd);
                        position++;
                        int desc = data[position++] & 0xff;
                        if (((desc >> 7) & 1) != 0) {
                            checkBounds(position, 2, adaptationEnd);
                            BinaryIo.readShortBE(data, position);
                            position += 2;
                        }
                        if (((desc >> 6) & 1) != 0) {
                            checkBounds(position, 3, adaptationEnd);
                            BinaryIo.readMediumBE(data, position);
                            position += 3;
                        }
                        if (((desc >> 5) & 1) == 0) {
                            new ElementDescriptors.ConfigEntry();
                        } else {
                            checkBounds(position, 5, adaptationEnd);
                            BaseMath.readSpliceTimestamp(data, position);
                            new ElementDescriptors.ConfigEntry((byte) 0);
                        }
                    }
                    new ElementDescriptors();
                }
                int loadOffset = headerOffset + packetFlags.extra;

                // Bits 8 to 20 of the header word are the 13-bit PID. Packets whose PID has no
                // listener are dropped.
                if ((handler = demux.trackHandlers.get((packetFlags.flags & 0x1fff00) >> 8)) != null) {
                    handler.writePacket(demux.packetCount, packetFlags, packetData, loadOffset, 188 - loadOffset);
                }
            }
        }
        TsDemuxState demuxResult = state;
        // Releasing every listener lets the builders flush their last sample and add their track.
        // Track ids follow this loop's order, which is HashMap iteration order, not PID order.
        for (Map.Entry<Integer, MediaSink.Listener> entry : state.trackHandlers.entrySet()) {
            entry.getValue().release();
        }
        demuxResult.trackHandlers.clear();
        tracks = new TsTrackList(demuxResult.trackInfos.toArray(new MediaTrackInfo[demuxResult.trackInfos.size()]));
    }

    @Override
    public final MediaTrackInfo[] getTracksInfo() {
        return tracks.infos;
    }

    @Override
    public final Iterator<IMedia.ITrackSample> getTrackSamples(MediaTrackInfo track, long offset) {
        // A null track asks for all tracks at once, merged through
        // InterleavedTrackSamplesIterator, with each iterator starting at offset.
        if (track == null) {
            Iterator<IMedia.ITrackSample>[] iterators = new Iterator[tracks.infos.length];
            for (int i = 0; i < iterators.length; i++) {
                iterators[i] = MediaUtils.getTrackSamples(((TsTrackInfo) tracks.infos[i]).samples, offset);
            }
            return new InterleavedTrackSamplesIterator(iterators);
        }
        return MediaUtils.getTrackSamples(((TsTrackInfo) track).samples, offset);
    }

    @Override
    public final ByteArray readTrackSample(IMedia.ITrackSample sample, byte[] dest, int destOffset) throws IOException {
        // Dispatches to the sample's track. AVC samples therefore go through AvcSampleReader's
        // start-code rewrite, while AAC samples are copied as stored.
        return ((TsTrackInfo) sample.getTrack()).readSample(dataSource, sample, dest, destOffset);
    }

    @Override
    public final void close() throws IOException {
        input.close();
    }

    private static void checkBounds(int position, int count, int limit) throws IOException {
        // A negative count, or a field ending past limit, rejects the whole stream with an
        // IOException.
        if (count < 0 || position + count > limit) {
            throw new IOException("Malformed adaptation field");
        }
    }

    // Checks that a complete PES header lies within the payload.
    private static boolean hasPesHeader(byte[] data, int offset, int length) {
        // Byte 8 is the PES header data length. For example, a value of 5 needs at least 14
        // payload bytes.
        return length >= 9 && 9 + (data[offset + 8] & 0xff) <= length;
    }

    // Returns the length of the NAL unit at offset, up to the next start code or end.
    private static int nalUnitLength(byte[] data, int offset, int end) {
        int next = indexOfStartCode(data, offset, end - offset);
        if (next < 0) {
            return end - offset;
        }
        // The 3 or 4 bytes of the next start code are excluded. With a NAL at 13 and 00 00 00 01
        // at 40 to 43, next is 44 and the length is 44 - 13 - 4 = 27.
        return next - offset - (BinaryIo.readIntBE(data, next - 4) == 1 ? 4 : 3);
    }

    // Returns the index just past the next 00 00 01 start code, or -1.
    private static int indexOfStartCode(byte[] data, int offset, int length) {
        int end = offset + length;
        for (int j = offset + 2; j < end; j++) {
            // j is the candidate 01 byte. The three bytes ending at j read big-endian equal 1 only
            // for 00 00 01. For 00 00 01 65 at index 10, j is 12 and 13 is returned, the index of
            // the NAL header byte.
            if (data[j] == 1 && BinaryIo.readMediumBE(data, j - 2) == 1) {
                return j + 1;
            }
        }
        return -1;
    }

    static final class TsDemuxState {

        /**
         * Maps each PID to the listener that receives its packets. The PID 0 dispatcher is given
         * this same map, along with the shared trackInfos list.
         */
        final Map<Integer, MediaSink.Listener> trackHandlers;
        int packetCount = -1;
        /**
         * Tracks finished by the builders, in the order their release() runs. A track's index in
         * this list becomes its id.
         */
        List<MediaTrackInfo> trackInfos = new ArrayList<>();

        public TsDemuxState() {
            trackHandlers = new HashMap<>();
            trackHandlers.put(0, new PesParser.PesDispatcher(new PesParser.PesTrackRegistry(trackInfos), trackHandlers));
        }

        /**
         * Accepts packets and discards them.
         */
        public static final class NullTrackSink implements MediaSink.Listener {

            public final void writePacket(int packetIndex, PacketFlags packetFlags, byte[] data, int payloadOffset, int payloadLength) {
            }

            public final void release() {
            }
        }

        /**
         * Collects H.264 samples, one per PES packet. Each PES start flushes the previous sample,
         * and continuation packets add ranges to the pending one.
         */
        public static final class AvcTrackBuilder implements MediaSink.Listener {

            private final List<MediaTrackInfo> trackInfos;
            private final List<IMedia.ITrackSample> samples;
            private int sampleIndex = 0;
            /**
             * Decoder configuration built by CodecUtil from the first start packet that holds both
             * an SPS and a PPS. It stays null if no start packet does.
             */
            private byte[] parameterSets;
            private PesParser.PesHeader currentHeader = null;
            /**
             * NAL type of the sample's slice, 1 or 5, or 0 until one is found. A value of 5 marks
             * the sample as a key frame.
             */
            private int sliceType = 0;
            /**
             * Pairs of packet index and payload length for the sample being gathered, in packet
             * order.
             */
            private java.util.List<int[]> pendingRanges = new ArrayList<>();
            private long lastPts = 0;

            public AvcTrackBuilder(List<MediaTrackInfo> trackInfos) {
                this.trackInfos = trackInfos;
                samples = new ArrayList<>();
            }

            public final void writePacket(int packetIndex, PacketFlags packetFlags, byte[] data, int payloadOffset, int payloadLength) {
                int offset = payloadOffset;
                int position = payloadLength;
                // Packets where isKeyFrame() is false are treated as continuing the current PES,
                // so their whole payload becomes a range of the pending sample.
                if (!packetFlags.isKeyFrame()) {
                    pendingRanges.add(new int[]{packetIndex, position});
                    // the first slice may follow parameter sets and SEI that fill the first packet
                    for (int from = offset, pos; sliceType == 0 && (pos = indexOfStartCode(data, from, offset + position - from)) >= 0 && pos < offset + position; from = pos) {
                        int type = data[pos] & 0x1f;
                        if (type == 1 || type == 5) {
                            sliceType = type;
                        }
                    }
                    return;
                }
                // A start packet too short for its PES header is skipped entirely, so its bytes
                // belong to no sample.
                if (!hasPesHeader(data, offset, position)) {
                    return;
                }
                if (currentHeader != null) {
                    flushSample();
                }
                currentHeader = PesParser.readHeader(data, offset);
                // Skips the 9 fixed header bytes plus the optional header bytes, so the range
                // covers only elementary-stream data.
                offset += 9 + currentHeader.headerLength;
                position -= 9 + currentHeader.headerLength;
                pendingRanges.add(new int[]{packetIndex, position});
                sliceType = 0;
                int offset0 = -1;
                int offset1 = -1;
                int fromIndex = offset;
                int end = offset + position;
		int pos;
                // lengthRemaining shrinks by the distance advanced, which keeps fromIndex +
                // lengthRemaining equal to end. The last slice type in the packet wins, and for
                // SPS and PPS the last start seen is kept.
                for (int lengthRemaining = position; (pos = indexOfStartCode(data, fromIndex, lengthRemaining)) >= 0 && pos < end; lengthRemaining -= pos - fromIndex, fromIndex = pos) {
                    switch (data[pos] & 0x1f) {
                        case 1:
                        case 5:
                            // slice
                            // idr slice
                            sliceType = data[pos] & 0x1f;
                            break;
                        case 7:
                            // sps
                            offset0 = pos;
                            break;
                        case 8:
                            // pps
                            offset1 = pos;
                            break;
                    }
                }
                // Both units must lie in this packet, since nalUnitLength stops at the next start
                // code or at end.
                if (offset0 >= 0 && offset1 >= 0 && parameterSets == null) {
                    ByteArray spsData = new ByteArray(data, offset0, nalUnitLength(data, offset0, end));
                    parameterSets = CodecUtil.buildAvcConfig(spsData, new ByteArray(data, offset1, nalUnitLength(data, offset1, end)));
                }
            }

            public final void release() {
                // With no PES header ever seen there are no samples, so no track is added.
                if (currentHeader == null) {
                    return;
                }
                flushSample();
                long timestamp = samples.get(0).getTimestamp();
                long lastTimestamp = samples.get(samples.size() - 1).getTimestamp();
                // The track id is the list size before the add. The duration is the last sample's
                // timestamp minus the first.
                AvcSampleReader track = new AvcSampleReader(trackInfos.size(), parameterSets, timestamp, lastTimestamp - timestamp, samples.size(), samples);
                assignSamplesTrack(samples, track);
                trackInfos.add(track);
            }

            private void flushSample() {
                int[][] ranges = new int[pendingRanges.size()][];
                long streamPosition = 0;
                for (int i = 0; i < ranges.length; i++) {
                    ranges[i] = pendingRanges.get(i);
                    // streamPosition adds one per range to the range lengths. For example, ranges
                    // of 170 and 184 bytes give 356.
                    streamPosition += ranges[i][1] + 1;
                }
                // Timestamps come from the PES decode time converted by BaseMath.toMillis. The
                // first sample gets a delta of 0, and later ones get the gap to the previous
                // sample.
                long sampleTimestamp = BaseMath.toMillis(currentHeader.decodeTime);
                int deltaMillis = samples.isEmpty() ? 0 : (int) (sampleTimestamp - lastPts);
                samples.add(new TsTrackSample(sampleIndex++, deltaMillis, sampleTimestamp, streamPosition, sliceType == 5, ranges));
                lastPts = sampleTimestamp;
                pendingRanges.clear();
            }

            static final class AvcSampleReader extends TsTrackInfo {

                /**
                 * Holds a sample's raw start-code bytes. It grows to the sum of the sample's range
                 * lengths and is reused between reads.
                 */
                private byte[] scratch = new byte[65536];

                public AvcSampleReader(int id, byte[] headerData, long startTimeMillis, long deltaMillis, long sampleCount, List<IMedia.ITrackSample> samples) {
                    super(id, 1, 18837176, headerData, startTimeMillis, deltaMillis, sampleCount, samples);
                }

                /**
                 * Reads the sample's raw bytes into scratch, then writes each NAL unit to dest as
                 * a 4-byte big-endian length followed by its bytes. Start codes and anything
                 * before the first one are dropped. dest needs room for the raw bytes plus one
                 * byte for each 3-byte start code.
                 */
                @Override
                public ByteArray readSample(SeekableInputStream input, IMedia.ITrackSample sample, byte[] dest, int destOffset) throws IOException {
                    int needed = 0;
                    for (int[] range : ((TsTrackSample) sample).ranges) {
                        needed += range[1];
                    }
                    if (scratch.length < needed) {
                        scratch = new byte[needed];
                    }
                    // raw starts at index 0 of scratch, so raw.length minus an index gives the
                    // number of bytes left after it.
                    ByteArray raw = super.readSample(input, sample, scratch, 0);
                    int markerLen;
                    int fromIndex = indexOfStartCode(raw.array, raw.offset, raw.length);
                    int compressedLen = raw.length - fromIndex;
                    int outPos = 0;
                    int pos;
		    while (true) {
                        if ((pos = indexOfStartCode(raw.array, fromIndex, compressedLen)) < 0) {
                            break;
                        }
                        // A 00 00 00 01 code is four bytes and a 00 00 01 code is three; the
                        // current unit ends just before it.
                        markerLen = BinaryIo.readIntBE(raw.array, pos - 4) == 1 ? 4 : 3;
                        int contentLength = pos - fromIndex - markerLen;
                        BinaryIo.writeIntBE(dest, destOffset + outPos, contentLength);
                        outPos += 4;
                        System.arraycopy(raw.array, fromIndex, dest, destOffset + outPos, contentLength);
                        outPos += contentLength;
                        fromIndex += contentLength + markerLen;
                        // compressedLen shrinks by the same distance fromIndex moves, so every
                        // scan ends at the end of the raw data.
                        compressedLen -= contentLength + markerLen;
                        fromIndex = pos;
                    }

                    // The last unit has no following start code and runs to the end of the raw
                    // bytes.
                    int totalLen = raw.offset + raw.length - fromIndex;
                    BinaryIo.writeIntBE(dest, destOffset + outPos, totalLen);
                    outPos += 4;
                    System.arraycopy(raw.array, fromIndex, dest, destOffset + outPos, totalLen);
                    return new ByteArray(dest, destOffset, outPos + totalLen);
                }
            }
        }

        /**
         * Collects AAC samples from ADTS-framed PES packets. A PES's payload bytes are buffered
         * along with their packet ranges, and each flush splits them into one sample per ADTS
         * frame.
         */
        public static final class AacTrackBuilder implements MediaSink.Listener {

            private final List<MediaTrackInfo> trackInfos;
            private final List<IMedia.ITrackSample> samples;
            private int sampleIndex = 0;
            private PesParser.PesHeader currentHeader = null;
            private List<int[]> pendingRanges = new ArrayList<>();
            /**
             * Concatenated payload of the current PES. Its byte positions line up with the running
             * sum of the pendingRanges lengths.
             */
            private final ByteArrayOutputStream payload = new ByteArrayOutputStream();
            private long lastPts = 0;
            /**
             * Two-byte decoder configuration built from an ADTS header and passed as the track's
             * header data.
             */
            private byte[] config = null;

            public AacTrackBuilder(List<MediaTrackInfo> trackInfos) {
                this.trackInfos = trackInfos;
                samples = new ArrayList<>();
            }

            public final void writePacket(int packetIndex, PacketFlags packetFlags, byte[] data, int payloadOffset, int payloadLength) {
                if (packetFlags.isKeyFrame()) {
                    int offset = payloadOffset;
                    int length = payloadLength;
                    if (!hasPesHeader(data, offset, length)) {
                        return;
                    }
                    if (currentHeader != null) {
                        flushSample();
                    }
                    currentHeader = PesParser.readHeader(data, offset);
                    offset += 9 + currentHeader.headerLength;
                    length -= 9 + currentHeader.headerLength;
                    // The config is recomputed whenever no ranges are pending at a PES start, so
                    // the last such PES decides its value.
                    if (pendingRanges.size() == 0) {
                        AdtsHeader frame = ArrayOps.readAdtsHeader(new MsbBitReader(new ByteArray(data, offset, length)));
                        // Packs object type (profile + 1) into the top 5 bits, then 4 bits of
                        // sample-rate index and 4 bits of channel configuration. Profile 1, index
                        // 4 and 2 channels give 4096 + 512 + 16 = 4624, which is bytes 0x12 0x10.
                        int code = 0 + (frame.channelConfig << 3) + (frame.sampleRateIndex << 7);
                        code += (frame.profile + 1) << 11;
                        config = new byte[]{(byte) (code >> 8), (byte) code
                        };
                    }
                    pendingRanges.add(new int[]{packetIndex, length});
                    payload.write(data, offset, length);
                    return;
                }
                // A continuation packet adds its whole payload to the current PES.
                pendingRanges.add(new int[]{packetIndex, payloadLength});
                payload.write(data, payloadOffset, payloadLength);
            }

            public final void release() {
                if (currentHeader == null) {
                    return;
                }
                // The last PES is split only here, so release() must run before the track exists.
                flushSample();
                long timestamp = samples.get(0).getTimestamp();
                long lastTimestamp = samples.get(samples.size() - 1).getTimestamp();
                TsTrackInfo track = new TsTrackInfo(trackInfos.size(), 0, 3210752, config, timestamp, lastTimestamp - timestamp, samples.size(), samples);
                assignSamplesTrack(samples, track);
                trackInfos.add(track);
            }

            // One sample per ADTS frame of the PES payload; frame k is 1024 k samples after the PTS.
            private void flushSample() {
                final byte[] bytes = payload.toByteArray();
                for (int frameStart = 0, k = 0; frameStart + 7 <= bytes.length; k++) {
                    AdtsHeader frame = ArrayOps.readAdtsHeader(new MsbBitReader(new ByteArray(bytes, frameStart, bytes.length - frameStart)));
                    // A frame length below the 7-byte header cannot advance the loop, so the split
                    // stops and any remaining bytes produce no sample.
                    if (frame.frameLength < 7) {
                        break;
                    }
                    // A frame claiming more bytes than are buffered is cut at the buffer end.
                    int frameEnd = Math.min(frameStart + frame.frameLength, bytes.length);
                    // the frame's parts of the packets' payloads, each with the bytes after it in its packet
                    List<int[]> parts = new ArrayList<>();
                    long streamPosition = 0;
                    int rangeStart = 0;
                    for (int[] range : pendingRanges) {
                        int rangeEnd = rangeStart + range[1];
                        int from = Math.max(frameStart, rangeStart);
                        int to = Math.min(frameEnd, rangeEnd);
                        if (from < to) {
                            // Each part holds the packet index, the frame's bytes in that packet
                            // and the packet bytes after them. Ranges of 150 bytes in packet 5 and
                            // 184 in packet 6, with a frame at 0 to 200, give parts {5,150,0} and
                            // {6,50,134}.
                            parts.add(new int[]{range[0], to - from, rangeEnd - to});
                            streamPosition += to - from + 1;
                        }
                        rangeStart = rangeEnd;
                    }
                    // Frame k starts k times 1024 samples after the PES presentation time, counted
                    // in 90 kHz ticks. At 48000 Hz, k = 3 gives 3 * 1024 * 90000 / 48000 = 5760
                    // ticks.
                    long ticks = k * 1024L * 90000 / TableConstants.SAMPLE_RATES[frame.sampleRateIndex];
                    long sampleTimestamp = BaseMath.toMillis(currentHeader.presentationTime + ticks);
                    int deltaMillis = samples.isEmpty() ? 0 : (int) (sampleTimestamp - lastPts);
                    // Every ADTS frame is marked as a key frame.
                    samples.add(new TsTrackSample(sampleIndex++, deltaMillis, sampleTimestamp, streamPosition, true, parts.toArray(new int[0][])));
                    lastPts = sampleTimestamp;
                    frameStart = frameEnd;
                }
                pendingRanges.clear();
                payload.reset();
            }
        }
    }

    /**
     * ranges holds one entry per packet part of the sample: packet index and length, plus, for AAC
     * parts, the count of packet bytes after the part. Samples are built with no track, and
     * release() passes the list to assignSamplesTrack with the finished track.
     */
    static final class TsTrackSample extends IMedia.TrackSample {

        public final int[][] ranges;

        public TsTrackSample(int id, int deltaMillis, long timestamp, long streamPosition, boolean keyFrame, int[][] ranges) {
            super(null, id, deltaMillis, timestamp, streamPosition, keyFrame);
            this.ranges = ranges;
        }
    }

    static class TsTrackInfo extends MediaTrackInfo {

        public final List<IMedia.ITrackSample> samples;

        public TsTrackInfo(int id, int mediaType, int codecId, byte[] headerData, long startTimeMillis, long deltaMillis, long sampleCount, List<IMedia.ITrackSample> samples) {
            super(id, mediaType, codecId, headerData, startTimeMillis, deltaMillis, sampleCount);
            this.samples = samples;
        }

        public ByteArray readSample(SeekableInputStream input, IMedia.ITrackSample sample, byte[] dest, int destOffset) throws IOException {
            int[][] ranges = ((TsTrackSample) sample).ranges;
            int position = destOffset;
            int totalLength = 0;
            for (int i = 0; i < ranges.length; i++) {
                int[] range = ranges[i];
                int rangeLength = range[1];
                // a range ends its packet's payload, or (an ADTS frame's) is followed by range[2] bytes
                input.seek((range[0] + 1) * 188 - rangeLength - (range.length > 2 ? range[2] : 0));
                int bytesRead = input.read(dest, position, rangeLength);
                // Positions advance by the bytes actually read, so a short read shortens the
                // result instead of leaving a gap.
                position += bytesRead;
                totalLength += bytesRead;
            }
            return new ByteArray(dest, destOffset, totalLength);
        }
    }

    public static final class TsTrackList {

        public final MediaTrackInfo[] infos;

        public TsTrackList(MediaTrackInfo[] infos) {
            this.infos = infos;
        }
    }
}
