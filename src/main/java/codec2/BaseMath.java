/*
 * Static helpers for a media stack: container detection and reader dispatch, RIFF chunk parsing
 * and writing, ISO sample entries, FLV, MPEG-TS and Ogg field readers, an ADTS writer, Vorbis
 * setup headers and codebook trees, VP8 tokens, transforms and prediction, MPEG-2, H.263 and
 * MPEG-4 VLC and dequantisation, Java Sound and pixel helpers, and plane buffers. A file reaches a
 * reader through openFileReader, which detects the container from 16 leading bytes, then
 * openContainerReader, which reads MP4, Matroska and AVI itself and hands the rest to
 * openOtherContainerReader. The only static field is the inverse zigzag table, built once when the
 * class loads; other state lives in caller-owned objects such as DecodeState, the lacing array and
 * the VP8 neighbour masks. Per VP8 macroblock, readResiduals must fill state.modeProbs before
 * predictMacroblock or predictSubblocks reads it.
 */
package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public class BaseMath {

    // Ogg page lacing: the last element of sizes counts the sizes held before it.
    public static void recordSample(final int[] sizes, final int size) {
        // The last slot is a write cursor: with sizes of length 5 holding a count of 2, the size
        // goes to index 2 and the count becomes 3. Callers must keep the count below sizes.length
        // - 1 so that the counter slot is not overwritten.
        sizes[sizes[sizes.length - 1]++] = size;
    }

    public static void clearSizes(final int[] sizes) {
        // Only the counter is reset; earlier sizes stay in the array until later recordSample
        // calls overwrite them.
        sizes[sizes.length - 1] = 0;
    }

    // Containers: detection, the file-reader dispatcher, options, seekable outputs, ISO sample
    // entries and the RIFF (AVI) layer

    /**
     * Opens a reader for a file by its leading bytes. An unopenable or unrecognised file gives null.
     */
    public static com.quanoria.uv.media.core.IMediaFileReader openFileReader(final java.io.File file, final byte[] buffer, final float frameRate) {
        // Declared outside the try so the catch can close a stream that was opened before the
        // failure.
        SeekableInputStream in = null;
        try {
            // Detection opens the file through its own stream into a fresh 16-byte array, so
            // buffer is not touched until the seekable stream exists, and a null container returns
            // before any stream is opened.
            final com.quanoria.uv.media.core.MediaContainer container = detectContainer(file, new byte[16]);
            if (container == null) return null;
            in = new FileSeekableInputStream(file, buffer);
            final com.quanoria.uv.media.core.IMediaFileReader reader = openContainerReader(file.getAbsolutePath(), container, in, buffer, frameRate);
            // A null reader means no reader exists for this container, so the stream is closed
            // here; a non-null reader is returned with the stream still open because it reads from
            // it.
            if (reader == null) in.close();
            return reader;
        } catch (final Exception e) {
            try {
                if (in != null) in.close();
            } catch (final java.io.IOException ignored) {
                // already failing
            }
            return null;
        }
    }

    /**
     * Reads up to head.length leading bytes of the file (the rest stay zero) and detects the
     * container from them.
     */
    public static com.quanoria.uv.media.core.MediaContainer detectContainer(final java.io.File file, final byte[] head) throws java.io.IOException {
        // try-with-resources closes the file stream even when read throws; the IOException still
        // reaches the caller.
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            int n = 0;
            // read may return fewer bytes than asked for, so the loop runs until head is full or
            // the file ends. A short file leaves the rest of head as it was, which is zeros only
            // when the array is fresh.
            while (n < head.length) {
                final int r = in.read(head, n, head.length - n);
                if (r < 0) break;
                n += r;
            }
        }
        return ContainerDetector.detect(head);
    }

    /**
     * Opens the reader of one container over in. MP4, Matroska/WebM and AVI are read here, every
     * other container by openOtherContainerReader.
     */
    public static com.quanoria.uv.media.core.IMediaFileReader openContainerReader(final String id, final com.quanoria.uv.media.core.MediaContainer container,
            final SeekableInputStream in, final byte[] buffer, final float frameRate) throws java.io.IOException {
        // A null container makes the switch throw NullPointerException, so the container must be
        // detected first, as openFileReader does.
        switch (container) {
            case ISO:
                return new IsoMp4Reader(id, in);
            case MKV:
            case WEBM: {
                // The demuxer acts as the listener while parseElements walks the EBML tree, and it
                // collects the tracks as it goes.
                final MatroskaDemuxer demuxer = new MatroskaDemuxer();
                final MatroskaEbml.ElementValue[] root = MatroskaEbml.parseElements(in, demuxer);
                com.quanoria.uv.media.core.MediaContainer type = com.quanoria.uv.media.core.MediaContainer.MKV;
                // Every top-level element is searched for DocType, and any value exactly equal to
                // "webm" marks the file WEBM. Otherwise the type stays MKV, even when the detector
                // reported WEBM.
                for (final MatroskaEbml.ElementValue e : root) {
                    final MatroskaEbml.ElementValue docType = MatroskaEbml.findElement(e, MatroskaIds.DocType);
                    if (docType != null && "webm".equals(docType.value)) type = com.quanoria.uv.media.core.MediaContainer.WEBM;
                }
                return new ParsedMediaReader(id, type, in, in, ParsedMediaReader.create(demuxer.tracks));
            }
            case AVI: {
                final AviDemuxer demuxer = new AviDemuxer();
                // Parsing starts at level 0 from the stream's current position; the demuxer
                // gathers header metadata, chunk metadata and tracks through the listener
                // callbacks.
                parseChunks(in, demuxer, 0);
                return new ParsedMediaReader(id, container, in, in,
                        ParsedMediaReader.create(demuxer.headerMetadata, demuxer.chunkMetadata, demuxer.tracks));
            }
            default:
                // All other containers, including ones with no reader, go to
                // openOtherContainerReader, which returns null for those it cannot read.
                return openOtherContainerReader(id, container, in, buffer, frameRate);
        }
    }

    /**
     * Returns the option under key when it is an instance of type, else defaultValue. A null map
     * gives defaultValue.
     */
    public static Object getOption(final java.util.Map<String, Object> options, final String key, final Class<?> type, final Object defaultValue) {
        if (options == null) return defaultValue;
        final Object value = options.get(key);
        // isInstance is false for null, so a missing key or a null value also gives defaultValue.
        // There is no conversion: an Integer stored under a key that is asked for as Long gives
        // the default.
        return type.isInstance(value) ? value : defaultValue;
    }

    /** A seekable output over the file, which is truncated. */
    public static SeekableOutputStream wrapFile(final java.io.File file) throws java.io.IOException {
        return new RandomAccessFileOutput(file, (byte) 0);
    }

    /**
     * A seekable output over a plain stream. The bytes are kept in memory, so writers can seek back
     * and patch sizes; they go to out, which is then closed, on close().
     */
    public static SeekableOutputStream wrapStream(final java.io.OutputStream out) {
        return new SeekableOutputStream() {
            // The buffer starts at 64 KiB and everything written is held until close, so memory
            // use equals the furthest byte written.
            private byte[] data = new byte[65536];
            // length is the furthest byte written; after a seek back, position sits below it, and
            // writes there overwrite bytes instead of inserting them.
            private int length = 0;
            private int position = 0;

            @Override
            public long position() {
                return position;
            }

            @Override
            public void seek(final long pos) throws java.io.IOException {
                // Seeks may only reach bytes already written or the end; a position past length
                // throws rather than leaving a gap.
                if (pos < 0 || pos > length) throw new java.io.IOException("Position " + pos + " out of [0," + length + "]");
                // The int cast is exact because pos has just been checked against length, which is
                // an int.
                position = (int) pos;
            }

            @Override
            public void write(final int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(final byte[] b, final int off, final int len) {
                if (position + len > data.length) {
                    // The buffer grows to twice its size or to exactly what the write needs,
                    // whichever is larger. Example: data of 65536, position 65530 and len 100 need
                    // 65630, so the buffer doubles to 131072.
                    data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, position + len));
                }
                System.arraycopy(b, off, data, position, len);
                position += len;
                // Math.max keeps length at the furthest point when a write after a seek back ends
                // before the old end.
                length = Math.max(length, position);
            }

            @Override
            public void close() throws java.io.IOException {
                // data is set to null after the first close, so a second close returns at once
                // instead of writing the bytes twice.
                if (data == null) return;
                out.write(data, 0, length);
                data = null;
                out.flush();
                out.close();
            }
        };
    }

    /**
     * The AVI writer.
     */
    public static com.quanoria.uv.media.core.IMediaWriter createWriter(final String id, final SeekableOutputStream output,
            final com.quanoria.uv.media.core.MediaTrackInfo[] tracks) throws java.io.IOException {
        return new AviMediaWriter(id, tracks, output);
    }

    /**
     * Parses an ISO sample entry: avc1/h264 and hvc1/hev1 give an EncodedVisualEntry with its child boxes (avcC
     * and hvcC as DecoderConfig), mp4a an Mp4aEntry, mp4s an IsoBoxes.AvcConfig and mp4v an Hvc1Entry
     * holding the esds (whose data is the decoder specific info), sowt/twos an AudioSampleEntry and 'rle ' the
     * sample entry's bytes. Other types give null.
     */
    public static Object parseConfig(final IsoBoxes.Stsd.StsdEntry entry) {
        final byte[] d = entry.description;
        switch (entry.type) {
            case 875967080:
            case 1635148593: // avc1
            case 1748121140: // h264
            case 1751479857: // hev1
            case 1752589105: // hvc1
                // Visual entries have their child boxes at a fixed 78, right after the
                // sample-entry fields read by readVisualEntry. mp4a boxes start at an offset that
                // depends on the version, and mp4s boxes start at 8.
                return new IsoBoxes.EncodedVisualEntry(readVisualEntry(d), readEntryBoxes(d, 78));
            case 1836070006: // mp4v
                // The esds is looked up among the child boxes; when there is none, the entry holds
                // null instead of the whole result being null.
                return new IsoBoxes.Hvc1Entry(readVisualEntry(d), findEsds(readEntryBoxes(d, 78)));
            case 1836069985: // mp4a
                // The offset of the mp4a boxes depends on the sound description's version field;
                // see audioEntryLength.
                return new IsoBoxes.Mp4aEntry(readAudioEntry(d), findEsds(readEntryBoxes(d, audioEntryLength(d))));
            case 1836070003: // mp4s
                return new IsoBoxes.AvcConfig(findEsds(readEntryBoxes(d, 8)));
            case 1936684916: // sowt
            case 1953984371: // twos
                return readAudioEntry(d);
            case 1919706400: // 'rle ': the sample entry itself, which the track info reads
                return d;
            default:
                return null;
        }
    }

    private static IsoBoxes.VisualSampleEntry readVisualEntry(final byte[] d) {
        // Reads the standard visual sample-entry layout: 16-bit width and height at 24 and 26, and
        // the two 16.16 resolutions reduced to their integer parts by >>> 16. It then reads the
        // 16-bit value at 40, the 32-byte compressor name at 42 and the depth at 74, which ends
        // the fixed fields at 78.
        return new IsoBoxes.VisualSampleEntry(BinaryIo.readShortBE(d, 24), BinaryIo.readShortBE(d, 26),
                BinaryIo.readIntBE(d, 28) >>> 16, BinaryIo.readIntBE(d, 32) >>> 16, BinaryIo.readShortBE(d, 40),
                BinaryIo.copyRange(d, 42, 32), BinaryIo.readShortBE(d, 74));
    }

    private static IsoBoxes.AudioSampleEntry readAudioEntry(final byte[] d) {
        // Reads the channel count at 16, the sample size at 18, and the integer part of the 16.16
        // sample rate at 24.
        return new IsoBoxes.AudioSampleEntry(BinaryIo.readShortBE(d, 16), BinaryIo.readShortBE(d, 18), BinaryIo.readIntBE(d, 24) >>> 16);
    }

    /** QuickTime sound descriptions of version 1 and 2 are 16 and 36 bytes longer. */
    private static int audioEntryLength(final byte[] d) {
        // The version sits at offset 8. Any version other than 1 or 2, including unknown ones,
        // counts as the 28-byte version 0 layout.
        switch (BinaryIo.readShortBE(d, 8)) {
            case 1: return 44;
            case 2: return 64;
            default: return 28;
        }
    }

    private static IsoBoxes.Box[] readEntryBoxes(final byte[] d, int p) {
        final java.util.List<IsoBoxes.Box> boxes = new java.util.ArrayList<>();
        // Box headers are read from p onward. The walk stops at a header that does not fit, at a
        // size below 8 (which also rules out the to-end form 0 and the 64-bit form 1), or at a box
        // running past d. Trailing junk therefore ends the list instead of failing.
        while (p + 8 <= d.length) {
            final int size = BinaryIo.readIntBE(d, p);
            final int type = BinaryIo.readIntBE(d, p + 4);
            if (size < 8 || p + size > d.length) break;
            // The payload leaves out the 8-byte size and type header.
            final byte[] payload = BinaryIo.copyRange(d, p + 8, size - 8);
            switch (type) {
                case 0x61766343: // avcC
                case 0x68766343: // hvcC
                    // avcC and hvcC payloads are kept raw inside a DecoderConfig, esds is reduced
                    // to its decoder specific info, and any other box keeps its payload bytes.
                    boxes.add(new IsoBoxes.Box(type, new IsoBoxes.DecoderConfig(payload)));
                    break;
                case 0x65736473: // esds
                    boxes.add(new IsoBoxes.Box(type, new IsoBoxes.Esds(readEsdsConfig(payload))));
                    break;
                default:
                    boxes.add(new IsoBoxes.Box(type, payload));
                    break;
            }
            // A size of at least 8 guarantees progress, so the loop cannot spin on one box.
            p += size;
        }
        return boxes.toArray(new IsoBoxes.Box[boxes.size()]);
    }

    private static IsoBoxes.Esds findEsds(final IsoBoxes.Box[] boxes) {
        final IsoBoxes.Box esds = IsoBoxes.findBox(boxes, 0x65736473);
        // The cast holds because readEntryBoxes wraps every esds payload in IsoBoxes.Esds.
        return esds == null ? null : (IsoBoxes.Esds) esds.payload;
    }

    /**
     * Returns the DecoderSpecificInfo (tag 5) of an esds payload (full-box header first), or null.
     */
    private static byte[] readEsdsConfig(final byte[] d) {
        // Starts at 4 to skip the full box's version byte and 24-bit flags.
        int p = 4;
        while (p < d.length) {
            final int tag = d[p++] & 0xFF;
            int length = 0;
            // A size takes up to four bytes of 7 bits each, and a set high bit means another byte
            // follows. Example: 0x81 0x05 gives (1 << 7) | 5 = 133, and 0x80 0x80 0x80 0x22 gives
            // 34.
            for (int i = 0; i < 4 && p < d.length; i++) {
                final int b = d[p++] & 0xFF;
                length = (length << 7) | (b & 0x7F);
                if ((b & 0x80) == 0) break;
            }
            // Tags 3 and 4 contain other descriptors, so only their fixed fields are skipped and
            // the loop goes on into the descriptors inside. Any other tag is skipped whole by its
            // length.
            switch (tag) {
                case 3: { // ES_Descriptor: ES_ID, flags, optional fields, then sub-descriptors
                    // The flags byte comes after the 2-byte ES_ID. Flag 0x80 adds a 2-byte
                    // dependency ID, 0x40 adds a URL of one length byte plus that many bytes, and
                    // 0x20 adds a 2-byte OCR ID.
                    final int flags = d[p + 2] & 0xFF;
                    p += 3;
                    if ((flags & 0x80) != 0) p += 2;
                    if ((flags & 0x40) != 0) p += 1 + (d[p] & 0xFF);
                    if ((flags & 0x20) != 0) p += 2;
                    break;
                }
                case 4: // DecoderConfigDescriptor: 13 fixed bytes, then sub-descriptors
                    p += 13;
                    break;
                case 5:
                    // The length is cut to the bytes that remain, so a descriptor claiming more
                    // than the payload holds returns what is there.
                    return BinaryIo.copyRange(d, p, Math.min(length, d.length - p));
                default:
                    p += length;
                    break;
            }
        }
        // Reaching the end without tag 5 gives null.
        return null;
    }

    /**
     * Reads RIFF chunks until in ends. LIST and RIFF chunks are entered when listener.acceptChunk
     * agrees, except 'movi', which is passed on as a leaf holding a StreamChunk that starts after
     * the list type. Leaves are parsed when listener.acceptList agrees. Returns the chunks read.
     */
    public static java.util.List<Chunk> parseChunks(final SeekableInputStream in, final ChunkListener listener, final int level) throws java.io.IOException {
        final java.util.List<Chunk> chunks = new java.util.ArrayList<>();
        // Each pass needs a complete 8-byte header; with fewer bytes left the loop ends quietly.
        while (in.available() >= 8) {
            final int id = BinaryIo.readIntLE(in);
            // Masked into a long so that sizes of 2 GiB or more stay positive.
            final long size = BinaryIo.readIntLE(in) & 0xFFFFFFFFL;
            // body limits reads to this chunk, so neither a nested parse nor a leaf reader can run
            // on into the next chunk.
            final SliceInputStream body = new SliceInputStream(in, size);
            try {
                Chunk chunk = null;
                // A RIFF or LIST needs at least 4 body bytes for its type. A shorter one falls
                // through and is treated as a leaf under its own id.
                if ((id == 0x46464952 /* RIFF */ || id == 0x5453494C /* LIST */) && body.available() >= 4) {
                    final int type = BinaryIo.readIntLE(body);
                    // movi is never entered, even if acceptChunk would agree; acceptList decides
                    // instead, and its contents become a single StreamChunk over the rest of the
                    // body.
                    if (type == 0x69766F6D /* movi */) {
                        if (listener.acceptList(type)) {
                            chunk = new Chunk(type, StreamChunk.open(body, body.available()));
                            listener.onList(chunk);
                        }
                    } else if (listener.acceptChunk(type)) {
                        // The recursion runs at level + 1 over the slice, and the child list it
                        // returns becomes this chunk's data.
                        chunk = new Chunk(type, parseChunks(body, listener, level + 1));
                        listener.onChunk(chunk);
                    }
                } else if (listener.acceptList(id)) {
                    chunk = new Chunk(id, readChunkData(body, id));
                    listener.onList(chunk);
                }
                // Chunks the listener rejects are skipped and not returned.
                if (chunk != null) chunks.add(chunk);
            } finally {
                // Whatever a listener or reader left unread is skipped in finally, so the outer
                // stream lands at the chunk end even when parsing throws.
                body.skip(body.available());
            }
            // chunks are word aligned
            if ((size & 1) != 0 && in.available() > 0) in.skip(1);
        }
        return chunks;
    }

    private static Object readChunkData(final SeekableInputStream in, final int id) throws java.io.IOException {
        switch (id) {
            case 0x68697661: { // avih
                // Fourteen dwords in storage order, passed in the order the AviMainHeader
                // constructor takes them.
                final int[] v = new int[14];
                for (int i = 0; i < v.length; i++) v[i] = BinaryIo.readIntLE(in);
                return new AviMainHeader(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13]);
            }
            case 0x68727473: { // strh
                final int[] v = new int[12];
                for (int i = 0; i < v.length; i++) v[i] = BinaryIo.readIntLE(in);
                final int[] r = new int[4];
                // The frame rectangle is four 16-bit values sign-extended as shorts. A strh
                // shorter than 56 bytes (48 for the dwords plus 8) leaves the missing values at 0.
                for (int i = 0; i < r.length && in.available() >= 2; i++) r[i] = (short) BinaryIo.readShortLE(in);
                return new StreamHeader(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], r[0], r[1], r[2], r[3]);
            }
            case 0x66727473: // strf
                return BinaryIo.readBytes(in, in.available());
            case 0x31786469: { // idx1
                // Each entry takes 16 bytes and a trailing partial entry is ignored: 40 bytes give
                // 2 entries.
                final OldIndexEntry[] entries = new OldIndexEntry[in.available() / 16];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = new OldIndexEntry(BinaryIo.readIntLE(in), BinaryIo.readIntLE(in), BinaryIo.readIntLE(in), BinaryIo.readIntLE(in));
                }
                return entries;
            }
            default:
                // Any other leaf is not decoded; it is wrapped as a StreamChunk over its remaining
                // bytes.
                return StreamChunk.open(in, in.available());
        }
    }

    /**
     * Describes an 'strf' payload after the stream header: BITMAPINFOHEADER for video,
     * WAVEFORMATEX for audio, whose wFormatTag is stored in header.formatTag.
     */
    public static Object parseStreamFormat(final byte[] strf, final StreamHeader header) {
        // Audio needs the 16 bytes of WAVEFORMATEX up to bitsPerSample. Storing formatTag changes
        // the header object the caller passed in.
        if (header != null && header.type == 0x73647561 /* auds */ && strf.length >= 16) {
            header.formatTag = BinaryIo.readShortLE(strf, 0);
            return "WaveFormatEx [formatTag=0x" + Integer.toHexString(header.formatTag) + ",channels=" + BinaryIo.readShortLE(strf, 2)
                    + ",samplesPerSec=" + BinaryIo.readIntLE(strf, 4) + ",avgBytesPerSec=" + BinaryIo.readIntLE(strf, 8)
                    + ",blockAlign=" + BinaryIo.readShortLE(strf, 12) + ",bitsPerSample=" + BinaryIo.readShortLE(strf, 14) + "]";
        }
        // Video needs the full 40-byte BITMAPINFOHEADER. Width and height are read as signed ints,
        // so a top-down bitmap shows a negative height.
        if (header != null && header.type == 0x73646976 /* vids */ && strf.length >= 40) {
            return "BitmapInfoHeader [width=" + BinaryIo.readIntLE(strf, 4) + ",height=" + BinaryIo.readIntLE(strf, 8)
                    + ",planes=" + BinaryIo.readShortLE(strf, 12) + ",bitCount=" + BinaryIo.readShortLE(strf, 14)
                    + ",compression=" + toFourCc(BinaryIo.readIntLE(strf, 16)) + ",sizeImage=" + BinaryIo.readIntLE(strf, 20) + "]";
        }
        // Every other case, including a null header or a payload too short for its type, prints
        // the payload in hex.
        return "0x" + ByteArrays.toHex(strf);
    }

    /**
     * A video track's size from its config, with the depth and palette that MRLE and TSCC take from
     * the AVI BITMAPINFOHEADER (its colours follow it as B, G, R, 0 quads) and the depth that QuickTime
     * RLE takes from the MOV sample entry; null without a config.
     */
    public static com.quanoria.uv.media.core.VideoTrackInfo getVideoInfo(final com.quanoria.uv.media.core.MediaTrackInfo track) {
        final com.quanoria.uv.media.core.VideoTrackInfo info = ArrayOps.toVideoTrackInfo(track.codec, track.codecConfig);
        final byte[] f = track.codecConfig;
        // When toVideoTrackInfo gives null, the switch uses 0, which reaches default and returns
        // that null without reading f.
        switch (info == null ? 0 : track.codec) {
            case 19993284: // MRLE
            case 21831810: { // TSCC
                final int[] palette = new int[256];
                // The palette starts right after the header, at the header size stored at offset
                // 0, and fills until 256 entries or until the config runs out; entries not filled
                // stay 0. Each quad is read little-endian and given alpha 0xFF: bytes 10 20 30 00
                // give 0xFF302010.
                for (int i = 0, p = BinaryIo.readIntLE(f, 0); i < palette.length && p + 4 <= f.length; i++, p += 4) {
                    palette[i] = 0xFF000000 | BinaryIo.readIntLE(f, p);
                }
                // The depth is the 16-bit bit count at offset 14 of the header.
                return new com.quanoria.uv.media.core.VideoTrackInfo(info.width, info.height, BinaryIo.readShortLE(f, 14), palette);
            }
            case 21041860: // QRLE
                // Here the config is the sample entry itself (see parseConfig's 'rle ' case), so
                // the depth is read big-endian at 74 and there is no palette.
                return new com.quanoria.uv.media.core.VideoTrackInfo(info.width, info.height, BinaryIo.readShortBE(f, 74), null);
            default:
                return info;
        }
    }

    /**
     * Little-endian fourcc: the lowest byte is the first character. A value whose first byte is
     * below 0x20 is no fourcc (an AVI handler or compression such as BI_RGB) and prints as a number.
     */
    public static String toFourCc(final int value) {
        // Only the first byte is checked; an ordinary value such as 0x34363248 prints its bytes 48
        // 32 36 34 as "H264".
        if ((value & 0xFF) < 0x20) return String.valueOf(value);
        final char[] c = new char[4];
        for (int i = 0; i < 4; i++) c[i] = (char) ((value >> (8 * i)) & 0xFF);
        return new String(c);
    }

    public static boolean containsItem(final String[] items, final String item) {
        if (items == null) return false;
        for (final String s : items) {
            // A null entry matches a null item; any other pair is compared with equals.
            if (s == null ? item == null : s.equals(item)) return true;
        }
        return false;
    }

    /** Writes 'LIST' or 'RIFF', size and list type at offset; returns 12. */
    public static int writeList(final byte[] buffer, final int offset, final int listId, final long size, final int type) {
        int p = offset + writeChunkHeader(buffer, offset, listId, size);
        p += BinaryIo.writeIntLE(buffer, p, type);
        // p - offset is 12: 8 for the chunk header and 4 for the type. size is written as given,
        // so the caller decides whether it counts the type.
        return p - offset;
    }

    /** Writes a chunk id and a 32-bit little-endian size at offset; returns 8. */
    public static int writeChunkHeader(final byte[] buffer, final int offset, final int id, final long size) {
        BinaryIo.writeIntLE(buffer, offset, id);
        // Only the low 32 bits of size are written, so sizes must fit in an unsigned 32-bit field.
        BinaryIo.writeIntLE(buffer, offset + 4, (int) size);
        return 8;
    }

    // Other containers: the reader dispatcher
    /**
     * Opens a reader for every container except MP4, MKV, WebM and AVI, or returns null when the
     * container has no reader.
     */
    public static com.quanoria.uv.media.core.IMediaFileReader openOtherContainerReader(final String id,
            final com.quanoria.uv.media.core.MediaContainer container, final SeekableInputStream in,
            final byte[] buf, final float fps) throws java.io.IOException {
        // Rewinds so that every reader below parses from byte 0, whatever the caller did with in
        // before.
        in.seek(0);
        switch (container) {
            case FLV:
                return new ParsedMediaReader(id, container, in, in, MpegCodec.FrameSink.parseFlvHeader(in));
            case OGG:
                return new OggMediaReader(id, in, in);
            case MPEG_TS:
                return new MpegTsReader(id, in, in);
            case IVF:
                return new ContainerMediaFileReader(id, container, in, in, OtherContainerReaders.readIvfTrack(in));
            case Y4M:
                return new ContainerMediaFileReader(id, container, in, in, OtherContainerReaders.readY4mTrack(in));
            case MP3:
                return new ContainerMediaFileReader(id, container, in, in, OtherContainerReaders.readMp3Track(in));
            case AAC:
                return new ContainerMediaFileReader(id, container, in, in, OtherContainerReaders.readAdtsTrack(in));
            case AC3:
                return new ContainerMediaFileReader(id, container, in, in, Mpeg4Parser.readAudioTrack(in));
            case H262: {
                // These elementary streams carry no timing, so the caller's fps sets a fixed rate
                // while scanStartCodes feeds each start code to the track builder.
                final FixedRateVideoTrackA track = new FixedRateVideoTrackA(fps);
                OtherContainerReaders.scanStartCodes(in, track, false);
                return new IndexedMediaReader(id, container, in, in, track.result);
            }
            case H263: {
                final FixedRateVideoTrackB track = new FixedRateVideoTrackB(fps);
                OtherContainerReaders.scanStartCodes(in, track, true);
                return new IndexedMediaReader(id, container, in, in, track.result);
            }
            case MPEG4: {
                final Mpeg4VideoTrackBuilder track = new Mpeg4VideoTrackBuilder(fps);
                OtherContainerReaders.scanStartCodes(in, track, false);
                return new IndexedMediaReader(id, container, in, in, track.result);
            }
            case H264: {
                final AvcSampleTrack track = new AvcSampleTrack(fps);
                OtherContainerReaders.scanStartCodes(in, track, false);
                // The SPS and PPS collected during the scan are packed into the track's codec
                // config.
                final byte[] config = CodecUtil.buildAvcConfig(
                        new com.quanoria.io.ByteArray(track.sps), new com.quanoria.io.ByteArray(track.pps));
                return new OtherContainerReaders.NalUnitReader(id, container, in, new IndexedMediaReader.TrackIndex(
                        com.quanoria.uv.media.util.MediaUtils.createMediaTrackInfo(0, 18837176, config, track.samples), track.samples));
            }
            case H265: {
                final HevcSampleTrack track = new HevcSampleTrack(fps);
                OtherContainerReaders.scanStartCodes(in, track, false);
                final byte[] config = CodecUtil.buildHevcConfig(track.vps, track.sps, track.pps);
                return new OtherContainerReaders.NalUnitReader(id, container, in, new IndexedMediaReader.TrackIndex(
                        com.quanoria.uv.media.util.MediaUtils.createMediaTrackInfo(0, 18837177, config, track.samples), track.samples));
            }
            default:
                // Containers with no reader here give null, and openFileReader then closes the
                // stream.
                return null;
        }
    }

    // Other containers: FLV, Y4M
    /**
     * Reads one FLV tag header (type, 24-bit size, timestamp with its extension byte, stream id),
     * hands the tag to the reader with the stream at the tag data, then skips the data and the
     * previous-tag-size field. Returns a positive value while more tags follow.
     */
    public static int readFlvTag(final SeekableInputStream in, final TagReader reader) throws java.io.IOException {
        // Fewer than 11 bytes cannot hold a tag header, so 0 marks the end.
        if (in.available() < 11) {
            return 0;
        }
        final byte[] header = BinaryIo.readBytes(in, 11);
        // The low five bits are the tag type; the filter bit and reserved bits above them are
        // dropped.
        final int type = header[0] & 0x1F;
        final int size = BinaryIo.readMediumBE(header, 1);
        // The extension byte becomes bits 24-31 above the 24-bit timestamp: extension 0x01 with
        // timestamp 0x000010 gives 0x01000010.
        final long time = ((long) (header[7] & 0xFF) << 24) | BinaryIo.readMediumBE(header, 4);
        final int streamId = BinaryIo.readMediumBE(header, 8);
        final long data = in.position();
        // end is taken before readTag runs, so the seek below can never pass the data that was
        // there when the tag started.
        final long end = data + in.available();
        reader.readTag(type, size, time, streamId, in);
        // Seeking from the tag start does not depend on how much readTag consumed. The + 4 skips
        // the previous-tag-size field after the data, and min stops a truncated last tag from
        // seeking past the end.
        in.seek(Math.min(data + size + 4, end));
        return in.available();
    }


    /** Parses the decimal value of a Y4M tag. */
    public static int toInt(final String value) {
        // trim allows surrounding spaces; text that is not a number throws NumberFormatException.
        return Integer.parseInt(value.trim());
    }

    // MPEG-TS
    /** A 90 kHz clock value in milliseconds. */
    public static long toMillis(final long ticks) {
        // Integer division truncates: both 90 and 179 ticks give 1 ms.
        return ticks / 90;
    }

    /** A PCR/OPCR: the 33-bit 90 kHz base and the 9-bit 27 MHz extension, in 27 MHz ticks. */
    public static long readClockReference(final byte[] data, final int off) {
        // The base spans 33 bits over five bytes, of which the fifth gives only its top bit; the
        // long cast on the first byte keeps its shift by 25 from overflowing an int.
        final long base = ((long) (data[off] & 0xFF) << 25) | ((data[off + 1] & 0xFF) << 17) | ((data[off + 2] & 0xFF) << 9)
                | ((data[off + 3] & 0xFF) << 1) | ((data[off + 4] & 0xFF) >> 7);
        // The six reserved bits between base and extension are skipped. Example: base 1 and
        // extension 5 give 1 * 300 + 5 = 305 ticks of 27 MHz.
        return base * 300 + (((data[off + 4] & 1) << 8) | (data[off + 5] & 0xFF));
    }

    /** The 33-bit DTS_next_AU of a splice point, with its marker bits. */
    public static long readSpliceTimestamp(final byte[] data, final int off) {
        // Bits 30-32 come from the first byte above its marker bit. The next bytes give 8, 7, 8
        // and 7 bits, each dropping a marker, for 33 bits in all.
        return ((long) ((data[off] >> 1) & 7) << 30) | ((data[off + 1] & 0xFF) << 22) | (((data[off + 2] & 0xFF) >> 1) << 15)
                | ((data[off + 3] & 0xFF) << 7) | ((data[off + 4] & 0xFF) >> 1);
    }

    // Ogg
    /** The vendor string of a comment header: a little-endian length, then UTF-8 bytes. */
    public static String readIdentification(final byte[] data, final int off) {
        final int length = BinaryIo.readIntLE(data, off);
        // The length is clamped to the bytes left after the 4-byte length, and to 0 when negative,
        // so a damaged length decodes a shorter string instead of reading past the array.
        return BinaryIo.decodeUtf8(data, off + 4, Math.max(0, Math.min(length, data.length - off - 4)));
    }

    // ADTS AAC writer
    /**
     * Writes ADTS AAC: raw AAC frames get a 7-byte header built from the track's AudioSpecificConfig;
     * frames that already start with an ADTS header are written as they are.
     */
    public static com.quanoria.uv.media.core.IMediaWriter createWriter(final String id, final java.io.OutputStream out) throws java.io.IOException {
        return new CodecFilterMediaWriter(id, com.quanoria.uv.media.core.MediaContainer.AAC, 3210752, out) {
            private final byte[] header = new byte[7];

            @Override
            public final com.quanoria.uv.media.core.IMedia.ITrackSample writeTrackSample(final com.quanoria.uv.media.core.MediaTrackInfo info,
                    final long timestamp, final com.quanoria.io.ByteArray payload) throws java.io.IOException {
                // Samples from tracks of another codec are not written, and null is returned for
                // them.
                if (!this.matchesCodec(info)) {
                    return null;
                }
                // A frame already in ADTS starts with the 12-bit sync and layer bits 00. The 0xF6
                // mask ignores the MPEG version bit and the protection-absent bit.
                final boolean adts = payload.length > 1 && (payload.array[payload.offset] & 0xFF) == 0xFF
                        && (payload.array[payload.offset + 1] & 0xF6) == 0xF0;
                // Without an AudioSpecificConfig of at least 2 bytes no header is built, and the
                // frame is written on its own.
                if (!adts && info.codecConfig != null && info.codecConfig.length >= 2) {
                    final byte[] asc = info.codecConfig;
                    // The config holds 5 bits of object type, 4 of sampling index and 4 of channel
                    // configuration. Example: 0x12 0x10 gives object type 2, index 4 and 2
                    // channels.
                    final int objectType = (asc[0] & 0xFF) >> 3;
                    final int rateIndex = ((asc[0] & 7) << 1) | ((asc[1] & 0xFF) >> 7);
                    final int channels = (asc[1] >> 3) & 15;
                    // The ADTS frame length includes the 7 header bytes and is spread as 13 bits
                    // over header bytes 3 to 5.
                    final int length = payload.length + 7;
                    header[0] = (byte) 0xFF;
                    header[1] = (byte) 0xF1; // MPEG-4, layer 0, no CRC
                    // The profile field holds the object type minus 1, so object type 2 is written
                    // as 1.
                    header[2] = (byte) (((objectType - 1) << 6) | (rateIndex << 2) | (channels >> 2));
                    header[3] = (byte) (((channels & 3) << 6) | (length >> 11));
                    header[4] = (byte) (length >> 3);
                    // 0x1F here and 0xFC below set the 11 buffer-fullness bits all to one; the
                    // last two bits of byte 6 are 0, meaning one raw data block.
                    header[5] = (byte) (((length & 7) << 5) | 0x1F);
                    header[6] = (byte) 0xFC;
                    // The header goes out just before super writes the frame, so each frame
                    // carries its own header.
                    this.output.write(header);
                }
                return super.writeTrackSample(info, timestamp, payload);
            }

            @Override
            public final com.quanoria.uv.media.core.IMedia.ITrackSample writeTrackSample(final com.quanoria.uv.media.core.MediaTrackInfo info,
                    final com.quanoria.uv.stream.MediaData data) throws java.io.IOException {
                // Data samples are reduced to their payload and sent through the method above, so
                // they get the same header handling.
                return writeTrackSample(info, data.timestamp, com.quanoria.uv.stream.MediaDataFactory.getMediaDataPayload(data));
            }
        };
    }

    // Huffman trees (AAC books; the MPEG video tables use buildTree too)
    /** A binary tree holding each code at the leaf its bits (first bit highest) lead to. */
    public static TreeNode buildTree(final Code[] codes) {
        final TreeNode root = new TreeNode();
        for (final Code code : codes) {
            root.insert(code);
        }
        return root;
    }

    /**
     * A table for reading a tree four bits at a time: entry i is the node the bits of i lead to
     * from the root, or the leaf met before them; entry 16 is the root.
     */
    public static TreeNode[] buildLookup(final TreeNode root) {
        // fillTreeArray takes the index width from the table length, so 16 entries mean 4 bits per
        // index; index 5 follows the bits 0, 1, 0, 1. The copy to 17 entries makes room for the
        // root.
        final TreeNode[] table = java.util.Arrays.copyOf(fillTreeArray(root, new TreeNode[16], 0, 16), 17);
        table[16] = root;
        return table;
    }

    // Vorbis: LSB-first reader, setup headers, codebook trees
    public static bitstream.BitReader createBitReader(final byte[] data, final int offset, final int length) {
        return new LsbBitReader(data, offset, length);
    }

    /**
     * Where the three header packets of a Vorbis or Theora track start, from offset on: either
     * Xiph-laced (a first byte of 2, then the laced sizes of the first two packets) or simply one
     * after another, an identification header of idLength bytes, then the comment header (its
     * packet type, signature, vendor and comments, then framing bytes) and the setup header.
     */
    public static int[] findHeaderStarts(final byte[] data, final int offset, final int idLength, final int framing) {
        int pos = offset;
        int idStart;
        int commentStart;
        int setupStart;
        // A first byte of 2 marks Xiph lacing of three packets: two sizes follow, and the third
        // packet takes the rest.
        if (data[pos] == 2) {
            pos++;
            final int[] sizes = new int[2];
            for (int i = 0; i < 2; i++) {
                int b;
                // Each laced size is a run of bytes added up until one is below 255: 255 255 10
                // gives 520.
                do {
                    b = data[pos++] & 0xFF;
                    sizes[i] += b;
                } while (b == 255);
            }
            idStart = pos;
            commentStart = idStart + sizes[0];
            setupStart = commentStart + sizes[1];
        } else {
            idStart = pos;
            commentStart = idStart + idLength;
            // 7 skips the comment header's packet type byte and 6-byte signature. Then come the
            // vendor length and vendor, the comment count, and the length and bytes of each
            // comment.
            int p = commentStart + 7;
            p += 4 + BinaryIo.readIntLE(data, p);
            final int comments = BinaryIo.readIntLE(data, p);
            p += 4;
            for (int i = 0; i < comments; i++) {
                p += 4 + BinaryIo.readIntLE(data, p);
            }
            // framing counts the bytes that follow the comments before the setup header starts.
            setupStart = p + framing;
        }
        return new int[] {idStart, commentStart, setupStart};
    }

    /**
     * Reads the three Vorbis header packets from offset on, either Xiph-laced (a first byte of 2,
     * then the laced sizes of the first two packets) or simply one after another.
     */
    public static SetupHeader readSetupHeader(final byte[] data, final int offset) {
        // 30 is the identification header's fixed length, used when the packets are not laced, and
        // 1 is the framing byte after the comments.
        final int[] starts = findHeaderStarts(data, offset, 30, 1);
        final int idStart = starts[0];
        final int setupStart = starts[2];
        // +7 skips the packet type and signature of the identification header; the setup bits
        // likewise start 7 bytes into the setup packet.
        final codec.Header info = codec.readHeader(data, idStart + 7);
        final bitstream.BitReader r = createBitReader(data, setupStart + 7, data.length - setupStart - 7);

        // The codebook count is stored minus one in 8 bits, and each book begins with a 24-bit
        // sync pattern.
        final SetupHeader.SetupTables.Codebook[] books = new SetupHeader.SetupTables.Codebook[r.readBits(8) + 1];
        for (int b = 0; b < books.length; b++) {
            r.readBits(24); // sync pattern
            final int dimensions = r.readBits(16);
            final int entries = r.readBits(24);
            final byte[] lengths = new byte[entries];
            // Flag 0 is the unordered form, where each entry has a 5-bit length minus one. In
            // sparse books a leading bit says whether the entry is used, and unused entries keep
            // length 0.
            if (r.readBit() == 0) {
                final boolean sparse = r.readBit() == 1;
                for (int i = 0; i < entries; i++) {
                    if (!sparse || r.readBit() == 1) {
                        lengths[i] = (byte) (r.readBits(5) + 1);
                    }
                }
            } else {
                // In the ordered form, lengths rise by one per run and each run's count is read in
                // ilog(entries - current) bits. Example: 8 entries with a first count of 3 give
                // three entries of the first length, and the next count is read in ilog(5) bits.
                int current = 0;
                int length = r.readBits(5) + 1;
                while (current < entries) {
                    final int number = r.readBits(MathTables.ilog(entries - current));
                    for (int i = 0; i < number; i++) {
                        lengths[current++] = (byte) length;
                    }
                    length++;
                }
            }
            final int lookup = r.readBits(4);
            // Lookup type 0 stores no vector values, so the book keeps only its dimensions and
            // lengths.
            if (lookup == 0) {
                books[b] = new SetupHeader.SetupTables.Codebook(dimensions, lengths);
                continue;
            }
            // Minimum and delta are packed 32-bit floats; see unpackVorbisFloat.
            final float minimum = unpackVorbisFloat(r.readBits(32));
            final float delta = unpackVorbisFloat(r.readBits(32));
            final int valueBits = r.readBits(4) + 1;
            final boolean sequence = r.readBit() == 1;
            int count;
            if (lookup == 1) {
                // Type 1 stores count values per dimension, where count is the largest integer
                // whose dimensions-th power is at most entries. The floating-point root is
                // corrected both ways: 16 entries in 2 dimensions give 4.
                count = (int) Math.floor(Math.pow(entries, 1.0 / dimensions));
                while (Math.pow(count + 1, dimensions) <= entries) {
                    count++;
                }
                while (count > 0 && Math.pow(count, dimensions) > entries) {
                    count--;
                }
            } else {
                // Type 2 stores one multiplicand for each entry and dimension.
                count = entries * dimensions;
            }
            final int[] multiplicands = new int[count];
            for (int i = 0; i < count; i++) {
                multiplicands[i] = r.readBits(valueBits);
            }
            final float[] values = new float[entries * dimensions];
            for (int e = 0; e < entries; e++) {
                float last = 0.0f;
                int divisor = 1;
                for (int d = 0; d < dimensions; d++) {
                    // Type 1 takes digit d of e written in base count, so count 4 and e = 6 give
                    // indexes 2 and then 1; type 2 reads the values in order.
                    final int index = lookup == 1 ? (e / divisor) % count : e * dimensions + d;
                    final float v = multiplicands[index] * delta + minimum + last;
                    // With the sequence flag, each value in the vector adds the one before it, so
                    // the values accumulate.
                    if (sequence) {
                        last = v;
                    }
                    values[e * dimensions + d] = v;
                    divisor *= count;
                }
            }
            books[b] = new SetupHeader.SetupTables.Codebook(dimensions, lengths, values);
        }

        final int transforms = r.readBits(6) + 1;
        // The time-domain transforms are 16-bit placeholders and are skipped.
        r.skipBits(16 * transforms);

        final SetupHeader.SetupTables.Floor[] floors = new SetupHeader.SetupTables.Floor[r.readBits(6) + 1];
        for (int f = 0; f < floors.length; f++) {
            // A floor type of 0 selects floor 0, and any other value is parsed as floor 1.
            if (r.readBits(16) == 0) {
                final int order = r.readBits(8);
                final int rate = r.readBits(16);
                final int barkMapSize = r.readBits(16);
                final int amplitudeBits = r.readBits(6);
                final int amplitudeOffset = r.readBits(8);
                final byte[] floorBooks = new byte[r.readBits(4) + 1];
                for (int i = 0; i < floorBooks.length; i++) {
                    floorBooks[i] = (byte) r.readBits(8);
                }
                floors[f] = new SetupHeader.SetupTables.Floor0(order, rate, barkMapSize, amplitudeBits, amplitudeOffset, floorBooks);
                continue;
            }
            // Each partition names a class in 4 bits. The class count is the highest class used
            // plus one, so 0 partitions give no classes.
            final int[] partitions = new int[r.readBits(5)];
            int maxClass = -1;
            for (int i = 0; i < partitions.length; i++) {
                partitions[i] = r.readBits(4);
                maxClass = Math.max(maxClass, partitions[i]);
            }
            final SetupHeader.SetupTables.Floor1.FloorClass[] classes = new SetupHeader.SetupTables.Floor1.FloorClass[maxClass + 1];
            for (int c = 0; c < classes.length; c++) {
                final int dimensions = r.readBits(3) + 1;
                final int subclassBits = r.readBits(2);
                // The master book is read only when there are subclasses. Each class has 1 <<
                // subclassBits sub-books, stored as they are read.
                final int master = subclassBits != 0 ? r.readBits(8) : 0;
                final byte[] subBooks = new byte[1 << subclassBits];
                for (int i = 0; i < subBooks.length; i++) {
                    subBooks[i] = (byte) r.readBits(8);
                }
                classes[c] = new SetupHeader.SetupTables.Floor1.FloorClass(dimensions, subclassBits, master, subBooks);
            }
            final int multiplier = r.readBits(2) + 1;
            final int rangeBits = r.readBits(4);
            // Two fixed posts come first, at x = 0 and x = 1 << rangeBits, and each partition adds
            // its class's dimensions: classes of dimensions 3 and 2 give 7 posts.
            int posts = 2;
            for (final int p : partitions) {
                posts += classes[p].dimensions;
            }
            final int[] xs = new int[posts];
            xs[1] = 1 << rangeBits;
            for (int i = 2; i < posts; i++) {
                xs[i] = r.readBits(rangeBits);
            }
            floors[f] = new SetupHeader.SetupTables.Floor1(partitions, classes, multiplier, xs);
        }

        final SetupHeader.SetupTables.Residue[] residues = new SetupHeader.SetupTables.Residue[r.readBits(6) + 1];
        for (int i = 0; i < residues.length; i++) {
            final int type = r.readBits(16);
            final int begin = r.readBits(24);
            final int end = r.readBits(24);
            final int partitionSize = r.readBits(24) + 1;
            final int classifications = r.readBits(6) + 1;
            final int classBook = r.readBits(8);
            final int[] cascade = new int[classifications];
            for (int c = 0; c < classifications; c++) {
                final int low = r.readBits(3);
                final int high = r.readBit() == 1 ? r.readBits(5) : 0;
                // The cascade is a bitmap of the 8 passes, made of 3 low bits plus 5 high bits
                // when the flag is set: low 5 and high 1 give 0b1101 = 13.
                cascade[c] = high << 3 | low;
            }
            final int[] residueBooks = new int[classifications * 8];
            for (int c = 0; c < classifications; c++) {
                for (int pass = 0; pass < 8; pass++) {
                    // Books are kept for each class and pass, with -1 where the cascade bit for
                    // that pass is clear.
                    residueBooks[c * 8 + pass] = (cascade[c] >> pass & 1) != 0 ? r.readBits(8) : -1;
                }
            }
            residues[i] = new SetupHeader.SetupTables.Residue(type, begin, end, partitionSize, classifications, classBook, residueBooks);
        }

        // info.blockCount serves as the channel count for the coupling and mux fields below.
        final int channels = info.blockCount;
        final SetupHeader.SetupTables.Mapping[] mappings = new SetupHeader.SetupTables.Mapping[r.readBits(6) + 1];
        for (int i = 0; i < mappings.length; i++) {
            r.readBits(16); // mapping type 0
            // There is one submap unless a flag bit is set, in which case 4 bits give the count
            // minus one.
            final int submaps = r.readBit() == 1 ? r.readBits(4) + 1 : 1;
            int[] steps = new int[0];
            if (r.readBit() == 1) {
                // Coupling steps come in pairs of channel numbers, each read in ilog(channels - 1)
                // bits, and are stored flat, so the array is twice the step count.
                steps = new int[2 * (r.readBits(8) + 1)];
                final int bits = MathTables.ilog(channels - 1);
                for (int s = 0; s < steps.length; s++) {
                    steps[s] = r.readBits(bits);
                }
            }
            r.readBits(2); // reserved
            final int[] mux = new int[channels];
            // With a single submap no mux is read, and every channel stays in submap 0.
            if (submaps > 1) {
                for (int c = 0; c < channels; c++) {
                    mux[c] = r.readBits(4);
                }
            }
            final int[] index = new int[submaps];
            for (int s = 0; s < submaps; s++) {
                r.readBits(8); // time configuration
                final int floor = r.readBits(8);
                // Floor and residue numbers are packed together as floor << 8 | residue.
                index[s] = floor << 8 | r.readBits(8);
            }
            mappings[i] = new SetupHeader.SetupTables.Mapping(index, mux, steps);
        }

        final SetupHeader.SetupTables.ChannelPair[] modes = new SetupHeader.SetupTables.ChannelPair[r.readBits(6) + 1];
        for (int i = 0; i < modes.length; i++) {
            // Each mode keeps its block flag and mapping number; the window and transform types
            // are skipped as one 32-bit read.
            final int blockFlag = r.readBit();
            r.readBits(32); // window and transform types
            modes[i] = new SetupHeader.SetupTables.ChannelPair(blockFlag, r.readBits(8));
        }
        return new SetupHeader(info, new SetupHeader.SetupTables(books, floors, residues, mappings, modes));
    }

    private static float unpackVorbisFloat(final int x) {
        final int mantissa = x & 0x1fffff;
        final int exponent = (x & 0x7fe00000) >>> 21;
        // The mantissa has 21 bits, the exponent 10 bits biased by 788, and the sign is the top
        // bit: exponent 788 with mantissa 3 gives 3.0.
        return (float) ((x < 0 ? -mantissa : mantissa) * Math.pow(2.0, exponent - 788));
    }

    /**
     * Decode trees for the codebooks (null for none): tree[node + bit] is the next node (above 0)
     * or a leaf holding the entry negated. A book of one entry decodes it from either bit.
     */
    public static int[][] buildDecodeTables(final SetupHeader.SetupTables.Codebook[] books) {
        final int[][] tables = new int[books.length][];
        for (int b = 0; b < books.length; b++) {
            final byte[] lengths = books[b].lengths;
            // Each internal node is a pair of slots at node and node + 1. The root uses slots 0
            // and 1, and new nodes are allotted two slots at a time from next.
            final int[] tree = new int[2 * lengths.length + 2];
            final boolean[] linked = new boolean[tree.length];
            int next = 2;
            // available[i] holds the lowest free codeword of length i, left-aligned in 32 bits,
            // with 0 meaning none.
            final long[] available = new long[33];
            boolean first = true;
            for (int e = 0; e < lengths.length; e++) {
                final int length = lengths[e];
                if (length == 0) {
                    continue;
                }
                long code;
                // The first used entry gets the all-zero code, which leaves a free sibling at
                // every shorter length. For length 2, that is 1 << 31 (code 1) for length 1 and 1
                // << 30 (code 01) for length 2.
                if (first) {
                    first = false;
                    code = 0;
                    for (int i = 1; i <= length; i++) {
                        available[i] = 1L << (32 - i);
                    }
                } else {
                    // Each later entry takes the free code of the longest length not above its
                    // own, then marks as free the siblings along that branch at each longer length
                    // down to its own.
                    int z = length;
                    while (z > 0 && available[z] == 0) {
                        z--;
                    }
                    // With no free code left, the loop stops and the remaining entries get no
                    // leaf.
                    if (z == 0) {
                        break;
                    }
                    code = available[z];
                    available[z] = 0;
                    for (int i = length; i > z; i--) {
                        available[i] = code + (1L << (32 - i));
                    }
                }
                int node = 0;
                for (int i = 1; i <= length; i++) {
                    // Bits come from the top of the left-aligned code, highest bit first, and each
                    // picks slot node + bit.
                    final int slot = node + (int) ((code >>> (32 - i)) & 1);
                    if (i == length) {
                        tree[slot] = -e;
                        linked[slot] = true;
                    } else {
                        if (!linked[slot]) {
                            tree[slot] = next;
                            linked[slot] = true;
                            next += 2;
                        }
                        node = tree[slot];
                    }
                }
            }
            int used = 0;
            int only = 0;
            for (int e = 0; e < lengths.length; e++) {
                if (lengths[e] != 0) {
                    used++;
                    only = e;
                }
            }
            if (used == 1) {
                // This overwrites both root slots whatever the loop placed there, so the single
                // entry needs no bits beyond one.
                tree[0] = -only;
                tree[1] = -only;
            }
            tables[b] = tree;
        }
        return tables;
    }

    // Raw YCbCr: Y, U and V planes of a picture of n pixels whose chroma planes hold
    // n / chromaDivisor samples.
    public static byte[][] newPlanes(final int n, final int chromaDivisor) {
        // Integer division rounds down: n = 10 with divisor 4 gives chroma planes of 2.
        return new byte[][]{new byte[n], new byte[n / chromaDivisor], new byte[n / chromaDivisor]};
    }

    // VP8
    public static com.quanoria.io.ByteArray toByteArray(final Object[] args) {
        // Only the first argument is used; a first argument that is not a ByteArray throws
        // ClassCastException.
        return args.length == 0 ? null : (com.quanoria.io.ByteArray) args[0];
    }

    public static void checkParam(final String name, final Object value) {
        if (value == null)
            throw new IllegalArgumentException(name);
    }

    // 1 for a key frame, 2 for an inter frame
    public static int frameTypeOf(final com.quanoria.io.ByteArray frame) {
        // Only bit 0 of the frame's first byte is tested.
        return (frame.array[frame.offset] & 1) == 0 ? 1 : 2;
    }

    public static boolean boolArg(final Object[] args, final boolean value) {
        // A first argument that is not a Boolean throws ClassCastException, and a null one throws
        // NullPointerException on unboxing.
        return args.length == 0 ? value : (Boolean) args[0];
    }

    // a flag, then the magnitude and its sign when the flag is set
    public static int readSignedValue(final BoolDecoder bd, final int bits) {
        // bits is the width of the magnitude; a 0 flag means nothing more is read.
        if (bd.readBit() == 0)
            return 0;
        final int value = bd.readLiteral(bits);
        return bd.readBit() != 0 ? -value : value;
    }

    public static int clampIndex(final int index) {
        return index < 0 ? 0 : index > 127 ? 127 : index;
    }

    public static int clamp(final int min, final int max, final int value) {
        return value < min ? min : value > max ? max : value;
    }

    public static int clampByte(final int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    // n sets of 4:2:0 planes of exactly width x height
    public static byte[][][] allocPlanes(final int n, final int width, final int height) {
        final byte[][][] sets = new byte[n][][];
        for (int i = 0; i < n; ++i)
            sets[i] = new byte[][]{new byte[width * height], new byte[(width >> 1) * (height >> 1)], new byte[(width >> 1) * (height >> 1)]};
        return sets;
    }

    // Vp8Predictor names its edges the other way round: its "above" helpers return the column
    // left of (x, y), its "left" helpers the row above it.
    public static int[] aboveRow4(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return column(out, plane, x, y, stride, 4);
    }

    public static int[] aboveRow8(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return column(out, plane, x, y, stride, 8);
    }

    public static int[] aboveRow16(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return column(out, plane, x, y, stride, 16);
    }

    public static int[] leftColumn4(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return row(out, plane, x, y, stride, 4);
    }

    public static int[] leftColumn8(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return row(out, plane, x, y, stride, 8);
    }

    public static int[] leftColumn16(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return row(out, plane, x, y, stride, 16);
    }

    public static int sumAbove(final byte[] plane, final int x, final int y, final int stride, final int n) {
        int sum = 0;
        // Sums the same pixels that column reads: n of them, going down from row y in the column
        // left of x.
        for (int i = 0, p = y * stride + x - 1; i < n; ++i, p += stride)
            sum += plane[p] & 255;
        return sum;
    }

    public static int sumLeft(final byte[] plane, final int x, final int y, final int stride, final int n) {
        int sum = 0;
        // Sums the same pixels that row reads: n of them in the row above y, starting at x.
        for (int i = 0, p = (y - 1) * stride + x; i < n; ++i)
            sum += plane[p + i] & 255;
        return sum;
    }

    private static int[] column(final int[] out, final byte[] plane, final int x, final int y, final int stride, final int n) {
        // Starts one pixel left of (x, y), so x must be at least 1.
        for (int i = 0, p = y * stride + x - 1; i < n; ++i, p += stride)
            out[i] = plane[p] & 255;
        return out;
    }

    private static int[] row(final int[] out, final byte[] plane, final int x, final int y, final int stride, final int n) {
        // Starts one row above (x, y), so y must be at least 1.
        for (int i = 0, p = (y - 1) * stride + x; i < n; ++i)
            out[i] = plane[p + i] & 255;
        return out;
    }

    public static void writeLumaPlane(final byte[] plane, final int x, final int y, final int stride, final int[] block) {
        writeBlock(plane, x, y, stride, block, 16, 16);
    }

    public static void writeChromaPlane(final byte[] plane, final int x, final int y, final int stride, final int[] block) {
        writeBlock(plane, x, y, stride, block, 8, 8);
    }

    private static void writeBlock(final byte[] plane, final int x, final int y, final int stride, final int[] block, final int size, final int blockStride) {
        // In every call in this file blockStride equals size; values outside 0..255 are clamped,
        // not wrapped.
        for (int r = 0; r < size; ++r)
            for (int c = 0, p = (y + r) * stride + x, b = r * blockStride; c < size; ++c)
                plane[p + c] = (byte) clampByte(block[b + c]);
    }

    /**
     * Reads the tokens of a macroblock (RFC 6386 section 13) into state.modeProbs: blocks 0-15 luma,
     * 16-19 U, 20-23 V, 24 the second-order block. The left and above masks are those returned for
     * the neighbours. Returns a mask with a bit set for each block whose first token is not EOB.
     */
    public static int readResiduals(final BoolDecoder bd, final DecodeState state, final int hasY2, final int leftMask, final int aboveMask, final int y2Ctx) {
        final int[][] coeffs = state.modeProbs;
        final int[][][][] probs = state.coeffProbs;
        int mask = 0;
        int type = 3, first = 0;
        // With a second-order block, luma uses plane type 0 and skips its DC (first = 1), since
        // block 24 supplies the DCs; without one, luma uses type 3 and all 16 coefficients.
        if (hasY2 != 0) {
            if (readTokens(bd, probs[1], y2Ctx, 0, coeffs[24]))
                mask |= 1 << 24;
            type = 0;
            first = 1;
        }
        for (int i = 0; i < 16; ++i) {
            // The context is how many of the above and left neighbours have tokens. Inside the
            // macroblock these come from mask, and on the edges from the neighbours' masks, whose
            // bits line up with their own blocks. Block 5 looks at blocks 1 and 4, and block 0 at
            // bit 12 of aboveMask and bit 3 of leftMask.
            final int above = (i > 3 ? mask >> (i - 4) : aboveMask >> (i + 12)) & 1;
            final int left = ((i & 3) != 0 ? mask >> (i - 1) : leftMask >> (i + 3)) & 1;
            if (readTokens(bd, probs[type], above + left, first, coeffs[i]))
                mask |= 1 << i;
        }
        for (int i = 16; i < 24; ++i) {
            // Each chroma plane is a 2x2 of blocks. For U, block 18 uses 16 above and 17 left,
            // while 16 and 17 use aboveMask bits 18 and 19, and 16 and 18 use leftMask bits 17 and
            // 19.
            final int above = ((i & 2) != 0 ? mask >> (i - 2) : aboveMask >> (i + 2)) & 1;
            final int left = ((i & 1) != 0 ? mask >> (i - 1) : leftMask >> (i + 1)) & 1;
            if (readTokens(bd, probs[2], above + left, 0, coeffs[i]))
                mask |= 1 << i;
        }
        return mask;
    }

    // one block's tokens into out in raster order; false when the first token is EOB
    private static boolean readTokens(final BoolDecoder bd, final int[][][] probs, final int ctx, final int first, final int[] out) {
        java.util.Arrays.fill(out, 0);
        int i = first;
        // The first token uses the caller's context. Later ones use the previous token: context 0
        // after a zero, 1 after a one and 2 after anything larger.
        int[] p = probs[Constants.coeffBands[i]][ctx];
        // An EOB as the very first token leaves out all zero and reports that the block has no
        // tokens.
        if (bd.readBoolProb(p[0]) == 0)
            return false;
        while (true) {
            // A zero token cannot be followed by EOB, so after a zero only p[1] is read again,
            // with no EOB check.
            while (bd.readBoolProb(p[1]) == 0) {
                if (++i == 16)
                    return true;
                p = probs[Constants.coeffBands[i]][0];
            }
            int value;
            int next = 2;
            if (bd.readBoolProb(p[2]) == 0) {
                value = 1;
                next = 1;
            } else if (bd.readBoolProb(p[3]) == 0) {
                // Small values are 2, or 3 or 4 chosen by one more bit.
                value = bd.readBoolProb(p[4]) == 0 ? 2 : 3 + bd.readBoolProb(p[5]);
            } else {
                final int cat;
                if (bd.readBoolProb(p[6]) == 0) {
                    cat = bd.readBoolProb(p[7]);
                } else {
                    final int high = bd.readBoolProb(p[8]);
                    // p[7] picks between categories 0 and 1, and p[8] with p[9] or p[10] picks
                    // among 2 to 5. The extra bits are read highest first with the category's
                    // fixed probabilities and added to its base.
                    cat = 2 + (high << 1) + bd.readBoolProb(p[9 + high]);
                }
                value = 0;
                for (final int prob : Constants.categoryProbs[cat])
                    value = (value << 1) + bd.readBoolProb(prob);
                value += Constants.categoryBase[cat];
            }
            // Tokens come in zigzag order and are stored at their raster position, each non-zero
            // value followed by its sign bit.
            out[Constants.zigzag[i]] = bd.readBit() != 0 ? -value : value;
            if (++i == 16)
                return true;
            // Passing position 16 ends the block without an EOB.
            p = probs[Constants.coeffBands[i]][next];
            if (bd.readBoolProb(p[0]) == 0)
                return true;
        }
    }

    /**
     * Dequantises a block and adds its inverse transform (RFC 6386 section 14.3) to the pixels of
     * block at offsets.
     */
    public static void addResidual(final int[] block, final int[] offsets, final int[] coeffs, final int dcQ, final int acQ) {
        final int[] t = new int[16];
        for (int i = 0; i < 4; ++i) {
            // Vertical pass over column i: index 0 takes dcQ and the rest acQ, and each product is
            // truncated to 16 bits. 20091 and 35468 are fixed-point multipliers over 65536.
            final int i0 = (short) (coeffs[i] * (i == 0 ? dcQ : acQ)), i1 = (short) (coeffs[4 + i] * acQ);
            final int i2 = (short) (coeffs[8 + i] * acQ), i3 = (short) (coeffs[12 + i] * acQ);
            final int a1 = i0 + i2, b1 = i0 - i2;
            final int c1 = ((i1 * 35468) >> 16) - (i3 + ((i3 * 20091) >> 16));
            final int d1 = (i1 + ((i1 * 20091) >> 16)) + ((i3 * 35468) >> 16);
            t[i] = (short) (a1 + d1);
            t[12 + i] = (short) (a1 - d1);
            t[4 + i] = (short) (b1 + c1);
            t[8 + i] = (short) (b1 - c1);
        }
        for (int r = 0; r < 16; r += 4) {
            final int i0 = t[r], i1 = t[r + 1], i2 = t[r + 2], i3 = t[r + 3];
            final int a1 = i0 + i2, b1 = i0 - i2;
            final int c1 = ((i1 * 35468) >> 16) - (i3 + ((i3 * 20091) >> 16));
            final int d1 = (i1 + ((i1 * 20091) >> 16)) + ((i3 * 35468) >> 16);
            // The horizontal pass rounds by +4 and shifts by 3, and adds the result to the
            // prediction instead of storing it. offsets places the 16 results inside the larger
            // block buffer.
            block[offsets[r]] += (a1 + d1 + 4) >> 3;
            block[offsets[r + 3]] += (a1 - d1 + 4) >> 3;
            block[offsets[r + 1]] += (b1 + c1 + 4) >> 3;
            block[offsets[r + 2]] += (b1 - c1 + 4) >> 3;
        }
    }

    // the dequantised inverse Walsh-Hadamard transform of the second-order block: the 16 luma DCs
    public static int[] transformDc(final int[] coeffs, final int dcQ, final int acQ) {
        final int[] t = new int[16];
        for (int i = 0; i < 4; ++i) {
            // Unlike addResidual, the products here are not truncated to 16 bits.
            final int i0 = coeffs[i] * (i == 0 ? dcQ : acQ), i1 = coeffs[4 + i] * acQ;
            final int i2 = coeffs[8 + i] * acQ, i3 = coeffs[12 + i] * acQ;
            final int a1 = i0 + i3, b1 = i1 + i2, c1 = i1 - i2, d1 = i0 - i3;
            t[i] = a1 + b1;
            t[4 + i] = c1 + d1;
            t[8 + i] = a1 - b1;
            t[12 + i] = d1 - c1;
        }
        final int[] dc = new int[16];
        for (int r = 0; r < 16; r += 4) {
            final int a1 = t[r] + t[r + 3], b1 = t[r + 1] + t[r + 2];
            final int c1 = t[r + 1] - t[r + 2], d1 = t[r] - t[r + 3];
            // +3 then >> 3 divides by 8 with rounding; dc[i] becomes the DC of luma block i.
            dc[r] = (a1 + b1 + 3) >> 3;
            dc[r + 1] = (c1 + d1 + 3) >> 3;
            dc[r + 2] = (a1 - b1 + 3) >> 3;
            dc[r + 3] = (d1 - c1 + 3) >> 3;
        }
        return dc;
    }

    /**
     * Intra macroblock with a whole-block luma mode: prediction plus residual, written to the
     * image.
     */
    public static void predictMacroblock(final byte[][] image, final DecodeState state, final FrameContext4 ctx, final int mode, final int uvMode, final int coeffs, final int x, final int y, final boolean hasLeft, final boolean hasAbove) {
        final int[] luma = Vp8Predictor.predictLuma16(ctx.mvContext.luma, ctx, image[0], mode, x, y, hasLeft, hasAbove);
        final int[][] blocks = state.modeProbs;
        // 0x100ffff tests the 16 luma bits and the second-order bit; with none of them set, the
        // luma is the prediction alone.
        if ((coeffs & 0x100ffff) != 0) {
            // When block 24 has no tokens, its array is used as the DCs directly; otherwise the
            // Walsh-Hadamard output is.
            final int[] dc = (coeffs & 0x1000000) == 0 ? blocks[24] : transformDc(blocks[24], ctx.predZ, ctx.limitA);
            for (int i = 0; i < 16; ++i) {
                blocks[i][0] = dc[i];
                // The DC is already dequantised by the second-order step, so it is multiplied by 1
                // here and not scaled twice.
                addResidual(luma, Vp8Predictor.subblockOffsets[i], blocks[i], 1, ctx.predY);
            }
        }
        // ctx.width serves as the luma stride.
        writeLumaPlane(image[0], x, y, ctx.width, luma);
        predictChroma(image, state, ctx, uvMode, coeffs, x, y, hasLeft, hasAbove);
    }

    /**
     * Intra macroblock of sixteen 4x4 luma sub-blocks, modes four bits each in raster order, each
     * predicted from the pixels written before it. aboveRight holds the four pixels above and
     * right of the macroblock, which the right column of sub-blocks uses.
     */
    public static void predictSubblocks(final byte[][] image, final DecodeState state, final FrameContext4 ctx, final int uvMode, final long modes, final int coeffs, final int x, final int y, final boolean hasLeft, final boolean hasAbove, final int[] aboveRight) {
        final int[] block = ctx.mvContext.luma;
        final byte[] plane = image[0];
        for (int i = 0; i < 16; ++i) {
            // Sub-block i sits at column i & 3 and row i >> 2, 4 pixels each: i = 6 is at (x + 8,
            // y + 4).
            final int bx = x + ((i & 3) << 2), by = y + ((i >> 2) << 2);
            // Sub-blocks away from the left edge always count as having a left neighbour, and
            // those below the top row an above one. Only the right column gets aboveRight, and the
            // mode is the i-th 4-bit group of modes.
            Vp8Predictor.predictLuma4(block, ctx, plane, (int) (modes >>> (i << 2)) & 15, bx, by, hasLeft || (i & 3) != 0, hasAbove || i > 3, (i & 3) == 3 ? aboveRight : null);
            if ((coeffs >> i & 1) != 0)
                addResidual(block, Vp8Predictor.defaultOffsets, state.modeProbs[i], ctx.predX, ctx.predY);
            // Each sub-block is written before the next one is predicted, because later sub-blocks
            // read these pixels.
            writeBlock(plane, bx, by, ctx.width, block, 4, 4);
        }
        predictChroma(image, state, ctx, uvMode, coeffs, x, y, hasLeft, hasAbove);
    }

    private static void predictChroma(final byte[][] image, final DecodeState state, final FrameContext4 ctx, final int uvMode, final int coeffs, final int x, final int y, final boolean hasLeft, final boolean hasAbove) {
        final int[][] blocks = state.modeProbs;
        for (int p = 1; p < 3; ++p) {
            final int[] chroma = Vp8Predictor.predictChroma8(p == 1 ? ctx.mvContext.cb : ctx.mvContext.cr, ctx, image[p], uvMode, x >> 1, y >> 1, hasLeft, hasAbove);
            // U residuals are blocks 16-19 and V residuals 20-23, since b = 12 + 4p.
            for (int i = 0, b = 12 + (p << 2); i < 4; ++i)
                if ((coeffs >> (b + i) & 1) != 0)
                    addResidual(chroma, Vp8Predictor.chromaOffsets[i], blocks[b + i], ctx.limitB, ctx.limitC);
            // Chroma is written at half the coordinates, with ctx.stride as its stride.
            writeChromaPlane(image[p], x >> 1, y >> 1, ctx.stride, chroma);
        }
    }

    // a motion vector (RFC 6386 section 17), row then column, in eighth pixels, added to base
    public static int readMv(final BoolDecoder bd, final DecodeState state, final int base) {
        // The row is read before the column, each component is doubled, and then both are added to
        // base's components and packed again.
        final int row = readMvComponent(bd, state.mvProbs[0]) << 1;
        final int col = readMvComponent(bd, state.mvProbs[1]) << 1;
        return MotionVector.packVector(MotionVector.signedXOf(base) + col, MotionVector.signedYOf(base) + row);
    }

    private static int readMvComponent(final BoolDecoder bd, final int[] p) {
        int x = 0;
        // The long form reads bits 0-2, then bits 9 down to 4, using p[9 + bit]. Bit 3 is set
        // without reading when no bit above 3 is set, and is otherwise read with p[12].
        if (bd.readBoolProb(p[0]) != 0) {
            for (int i = 0; i < 3; ++i)
                x += bd.readBoolProb(p[9 + i]) << i;
            for (int i = 9; i > 3; --i)
                x += bd.readBoolProb(p[9 + i]) << i;
            if ((x & 0xfff0) == 0 || bd.readBoolProb(p[12]) != 0)
                x += 8;
        } else {
            int index = 0;
            // The short form walks shortMvTree with probability p[2 + index / 2] until an entry
            // that is not positive, and its negation is the value.
            while ((index = Constants.shortMvTree[index + bd.readBoolProb(p[2 + (index >> 1)])]) > 0)
                ;
            x = -index;
        }
        // A sign bit is read only for non-zero values.
        return x != 0 && bd.readBoolProb(p[1]) != 0 ? -x : x;
    }

    // a split motion vector: the left or above one, zero, or a new one relative to best
    public static int readSubMv(final BoolDecoder bd, final DecodeState state, final int leftMv, final int aboveMv, final int best) {
        final boolean leftZero = MotionVector.isEmptyPacked(leftMv), aboveZero = MotionVector.isEmptyPacked(aboveMv);
        final boolean same = MotionVector.samePacked(leftMv, aboveMv);
        // Context comes from the neighbours: 4 when both are zero, 3 when they are equal and
        // non-zero, 2 when above is zero, 1 when left is zero, and 0 otherwise.
        final int context = same ? (leftZero ? 4 : 3) : aboveZero ? 2 : leftZero ? 1 : 0;
        switch (bd.readTree(Constants.subMvTree, Constants.subMvProbs[context])) {
        case 0:
            return leftMv;
        case 1:
            return aboveMv;
        case 2:
            return 0;
        default:
            return readMv(bd, state, best);
        }
    }

    // MPEG-2, H.263, Sorenson Spark and MPEG-4 Part 2: VLC trees (buildTree above) and their lookup tables
    // Each entry is the node reached by the index's bits (MSB first), or the leaf met before.
    public static TreeNode[] fillTreeArray(TreeNode root, TreeNode[] out, int start, int count) {
        // The index width is log2 of out.length, so out must have a power-of-two length: 256
        // entries give 8 bits.
        int bits = Integer.numberOfTrailingZeros(out.length);
        for (int i = start; i < start + count; i++) {
            TreeNode node = root;
            // The walk stops at a leaf or a missing child. A short code therefore fills every
            // index that shares its prefix, and an invalid prefix leaves null.
            for (int b = bits - 1; b >= 0 && node != null && node.value == null; b--) {
                node = node.getChild((i >> b) & 1);
            }
            out[i] = node;
        }
        return out;
    }

    public static Code readCode(bitstream.BitReader r, TreeNode tree) {
        return readCode(r, tree, 32);
    }

    public static Code readCode(bitstream.BitReader r, TreeNode tree, int maxBits) {
        TreeNode node = tree;
        // maxBits limits the walk; running out of bits before a leaf throws.
        for (int n = 0; node != null && node.value == null && n < maxBits; n++) {
            node = node.getChild(r.readBit());
        }
        if (node == null || node.value == null) {
            throw new IllegalStateException("Invalid variable-length code");
        }
        return (Code) node.value;
    }

    // Peeks `bits` bits into a fillTreeArray table, then walks the tree on for longer codes.
    public static Code readCodeLimited(bitstream.BitReader r, TreeNode[] lookup, int bits, int maxBits) {
        // peekBits consumes nothing, and a leaf found in the table skips only its own code length,
        // so the remaining peeked bits stay for the next code.
        TreeNode node = lookup[r.peekBits(bits)];
        if (node != null && node.value != null) {
            Code code = (Code) node.value;
            r.skipBits(code.length);
            return code;
        }
        // Otherwise every table bit is consumed and the walk goes on one bit at a time up to
        // maxBits.
        r.skipBits(bits);
        for (int n = bits; node != null && node.value == null && n < maxBits; n++) {
            node = node.getChild(r.readBit());
        }
        if (node == null || node.value == null) {
            throw new IllegalStateException("Invalid variable-length code");
        }
        return (Code) node.value;
    }

    // H.263 and Sorenson Spark: picture reconstruction from the parsed macroblocks
    public static void decodeIntra(byte[][] planes, int stride, int quant, java.util.List<Block> blocks, int[] coeffs) {
        for (Block block : blocks) {
            // A GOB header resets the quantiser, and each macroblock then adjusts it before it is
            // rebuilt.
            if (block instanceof GobHeader) {
                quant = ((GobHeader) block).quant;
                continue;
            }
            MacroBlock mb = (MacroBlock) block;
            quant = MpegTables.adjustQuant(quant, mb.blockIndex);
            MacroblockReconstructor.reconstructIntraMb(planes, stride, quant, mb, coeffs);
        }
    }

    public static void decodeInter(byte[][] cur, byte[][] ref, int width, int height, int quant, boolean unrestricted, java.util.List<Block> blocks, int[] coeffs, byte[] lumaScratch, byte[] chromaScratch) {
        // rows[0] holds the vectors of the macroblock row above and rows[1] those of the current
        // row. One pad column on each side stays zero, so edge neighbours need no checks, and
        // history keeps each column's split vectors.
        MotionVector[][] rows = new MotionVector[2][width / 16 + 2];
        MotionVector[][][] history = new MotionVector[2][width / 16 + 2][];
        for (int i = 0; i < rows[0].length; i++) {
            rows[0][i] = MotionVector.ZERO;
            rows[1][i] = MotionVector.ZERO;
        }
        ArrayOps.copyPlanes(ref, cur);
        int gobRow = 0;
        for (Block block : blocks) {
            if (block instanceof GobHeader) {
                quant = ((GobHeader) block).quant;
                gobRow = block.y;
                continue;
            }
            // +1 skips the left pad column.
            int column = block.x / 16 + 1;
            quant = MpegTables.adjustQuant(quant, block.type == 0 ? ((MacroBlock) block).blockIndex : ((PictureBlock) block).blockCount);
            // At the first column of each row except the top one, the current row becomes the row
            // above and the new current row is cleared.
            if (column == 1 && block.y != 0) {
                MotionVector[] tmp = rows[0];
                rows[0] = rows[1];
                rows[1] = tmp;
                MotionVector[][] tmpHistory = history[0];
                history[0] = history[1];
                history[1] = tmpHistory;
                for (int i = 0; i < rows[1].length; i++) {
                    rows[1][i] = MotionVector.ZERO;
                    history[1][i] = null;
                }
            }
            if (block.type == 0) {
                // Intra blocks count as zero vectors when their neighbours predict.
                block.mv = MotionVector.ZERO;
                rows[1][column] = MotionVector.ZERO;
                MacroblockReconstructor.reconstructIntraMb(cur, width, quant, (MacroBlock) block, coeffs);
                continue;
            }
            PictureBlock pb = (PictureBlock) block;
            ValueRange range = pb.range;
            // A block in its GOB's first row is predicted from the left neighbour alone; any other
            // uses the median of left, above and above-right.
            boolean topRow = block.y == gobRow;
            if (pb.ranges == null) {
                MotionVector mv = MotionVector.ZERO;
                // A null range keeps the zero vector.
                if (range != null) {
                    mv = topRow ? MacroblockReconstructor.predictMv(range, rows[1][column - 1])
                        : MacroblockReconstructor.medianMv(range, rows[1][column - 1], rows[0][column], rows[0][column + 1]);
                }
                block.mv = mv;
                rows[1][column] = mv;
                // Without a vlcCode, nothing is reconstructed for the block.
                if (pb.vlcCode != null) {
                    if (!mv.isZero()) {
                        MacroblockReconstructor.reconstructInterLuma(cur, ref, width, height, pb, lumaScratch, chromaScratch);
                    }
                    MacroblockReconstructor.reconstructInterResidual(cur, width, quant, pb, coeffs);
                }
            } else {
                MotionVector[] mvs = topRow ? MacroblockReconstructor.predictSplitMvsTopRow(range, pb.ranges, column, rows, history)
                    : MacroblockReconstructor.predictSplitMvsMedian(range, pb.ranges, column, rows, history);
                int sumX = 0;
                int sumY = 0;
                for (MotionVector mv : mvs) {
                    sumX += mv.mvX;
                    sumY += mv.mvY;
                }
                // The block's vector is the mean of the split vectors, truncated by integer
                // division: x values of 3, 4, 4 and 4 give 15 / 4 = 3.
                block.mv = new MotionVector(sumX / 4, sumY / 4);
                rows[1][column] = block.mv;
                history[1][column] = mvs;
                MacroblockReconstructor.reconstructInterSplit(cur, ref, width, height, pb, mvs, chromaScratch);
                MacroblockReconstructor.reconstructInterResidual(cur, width, quant, pb, coeffs);
            }
        }
    }

    // MPEG-2 video: block and vector syntax, dequantisation, frames
    private static final int[] ZIGZAG_INVERSE = new int[64];

    static {
        // Inverts the zigzag table, so weights stored in scan order can be looked up by raster
        // position.
        for (int i = 0; i < 64; i++) {
            ZIGZAG_INVERSE[Tables2.ZIGZAG_8X8[i]] = i;
        }
    }

    public static int readDcDifferential(bitstream.BitReader r, int size) {
        int bits = r.readBits(size);
        // Values whose top bit is clear are negative. With size 3, bits 010 (2) give 2 - 8 + 1 =
        // -5, and bits 110 (6) give 6.
        return bits < (1 << (size - 1)) ? bits - (1 << size) + 1 : bits;
    }

    public static java.util.List<RunLevel> readIntraBlockTableZero(bitstream.BitReader r, java.util.List<RunLevel> list) {
        return readRunLevels(r, list, CodeTables.acTables, CodeTables.acTables);
    }

    public static java.util.List<RunLevel> readIntraBlockTableOne(bitstream.BitReader r, java.util.List<RunLevel> list) {
        return readRunLevels(r, list, CodeTables.escapeTables, CodeTables.escapeTables);
    }

    public static java.util.List<RunLevel> readNonIntraBlock(bitstream.BitReader r, java.util.List<RunLevel> list) {
        return readRunLevels(r, list, CodeTables.dcChromaTables, CodeTables.acTables);
    }

    // Until end_of_block; an escape is a 6-bit run and a 12-bit signed level.
    private static java.util.List<RunLevel> readRunLevels(bitstream.BitReader r, java.util.List<RunLevel> list, TreeNode[] first, TreeNode[] next) {
        TreeNode[] table = first;
        while (true) {
            // Codes are read through an 8-bit table and may be up to 17 bits long; only the first
            // code uses the first table.
            RunLevel code = (RunLevel) readCodeLimited(r, table, 8, 17);
            table = next;
            // escapeA or escapeB ends the list without being added, and escapeC carries a literal
            // run and level.
            if (code == CodecTables.escapeA || code == CodecTables.escapeB) {
                return list;
            }
            if (code == CodecTables.escapeC) {
                int run = r.readBits(6);
                int level = r.readBits(12);
                // Levels of 2048 and above are negative in 12-bit two's complement: 4095 gives -1.
                code = new RunLevel(run, level >= 2048 ? level - 4096 : level);
            }
            list.add(code);
        }
    }

    // motion_vectors(s): motionType is frame_motion_type (1..3) or 4 + field_motion_type.
    public static void readMotionVectors(MotionVector[] out, int idx, bitstream.BitReader r, int[][][] pmv, int[][] dmv, int motionType, int[] fcode, int s, int topFieldFirst, int stwc) {
        boolean framePicture = motionType < 4;
        int type = motionType & 3;
        boolean dual = type == 3;
        // Frame pictures with type 1 and field pictures with type 2 carry two vectors, each after
        // a one-bit field select; the other types carry one.
        if (framePicture ? type != 1 : type != 2) {
            boolean field = !framePicture || type != 2;
            if (field && !dual) {
                r.readBit();
            }
            // framePicture && field is passed so that readMotionVector halves the stored vertical
            // predictor.
            out[idx] = readMotionVector(r, pmv[0][s], dmv[0], fcode, dual, framePicture && field);
        } else {
            for (int i = 0; i < 2; i++) {
                r.readBit();
                out[idx + i] = readMotionVector(r, pmv[i][s], dmv[i], fcode, false, framePicture);
            }
        }
    }

    private static MotionVector readMotionVector(bitstream.BitReader r, int[] pmv, int[] dmv, int[] fcode, boolean dual, boolean fieldInFrame) {
        int[] vector = new int[2];
        for (int t = 0; t < 2; t++) {
            int code = ((EscapeCode) readCodeLimited(r, CodeTables.dcLumaTables, 8, 11)).value;
            int rSize = fcode[t] - 1;
            // The residual has fcode - 1 bits and is read only for a non-zero code.
            int residual = rSize != 0 && code != 0 ? r.readBits(rSize) : 0;
            if (dual) {
                // In dual prime a dmv code follows each component.
                dmv[t] = ((MediumCode) readCode(r, CodeTables.cbpVlcTable)).value;
            }
            int[] range = CodecTables.offsetTable[rSize];
            int delta = code;
            // With range[0] of 1 the code is the delta. Otherwise delta = (|code| - 1) * range[0]
            // + residual + 1, so range[0] 4, code -2 and residual 3 give -8.
            if (range[0] != 1 && code != 0) {
                delta = (Math.abs(code) - 1) * range[0] + residual + 1;
                if (code < 0) {
                    delta = -delta;
                }
            }
            boolean halve = t == 1 && fieldInFrame;
            int value = (halve ? pmv[t] >> 1 : pmv[t]) + delta;
            // Wraps the value into range[1]..range[2] by adding or subtracting range[3].
            if (value < range[1]) {
                value += range[3];
            }
            if (value > range[2]) {
                value -= range[3];
            }
            // The predictor stores the full value while the vector keeps the halved one.
            pmv[t] = halve ? value * 2 : value;
            vector[t] = value;
        }
        return new MotionVector(vector[0], vector[1]);
    }

    // Intra: DC times dcMult, AC = (2 QF W q) / 32, saturation and mismatch control. True when
    // only the DC is left.
    public static boolean dequantCheck(int[] out, ParseState block, int dcMult, int q, int[] weights, byte[] scan) {
        java.util.Arrays.fill(out, 0);
        // block.count holds the DC level, which dcMult scales.
        out[0] = block.count * dcMult;
        int sum = out[0];
        int n = 0;
        for (RunLevel code : block.entries) {
            n += code.run + 1;
            // n starts at 0, so a first run of 0 lands at scan index 1; & 63 keeps the index
            // inside the block.
            int pos = scan[n & 63];
            int value = ArrayOps.clampCoefficient((2 * code.level * weights[ZIGZAG_INVERSE[pos]] * q) / 32);
            out[pos] = value;
            sum += value;
        }
        // Mismatch control: when the sum is even, the lowest bit of the last coefficient is
        // flipped.
        if ((sum & 1) == 0) {
            out[63] ^= 1;
        }
        return block.entries.isEmpty() && out[63] == 0;
    }

    // Non-intra: ((2 QF + sign) W q) / 32. True when there is nothing to add.
    public static boolean dequantCheckInter(int[] out, ParseState block, int q, int[] weights, byte[] scan) {
        if (block == null || block.entries == null || block.entries.isEmpty()) {
            return true;
        }
        java.util.Arrays.fill(out, 0);
        int sum = 0;
        // n starts at -1 because non-intra blocks code their first coefficient at scan index 0.
        int n = -1;
        for (RunLevel code : block.entries) {
            n += code.run + 1;
            int pos = scan[n & 63];
            // signum moves the level one step away from zero: level -2 gives 2 * -2 - 1 = -5
            // before weighting.
            int value = ArrayOps.clampCoefficient(((2 * code.level + Integer.signum(code.level)) * weights[ZIGZAG_INVERSE[pos]] * q) / 32);
            out[pos] = value;
            sum += value;
        }
        if ((sum & 1) == 0) {
            out[63] ^= 1;
        }
        return false;
    }

    // MPEG-4 Part 2: intra DC prediction and dequantisation
    public static int lumaDcScale(int q) {
        // Example: q 10 gives 10 + 8 = 18, and q 30 gives 60 - 16 = 44.
        return q <= 4 ? 8 : (q <= 8 ? 2 * q : (q <= 24 ? q + 8 : 2 * q - 16));
    }

    public static int chromaDcScale(int q) {
        // Example: q 10 gives (10 + 13) / 2 = 11, and q 30 gives 24.
        return q <= 4 ? 8 : (q <= 24 ? (q + 13) / 2 : q - 6);
    }

    // Predicts from the top (c) when |a - b| < |b - c|, else from the left (a); the block's DC
    // becomes F = QF * scale, which is returned.
    public static int predictDc(MacroblockInfo block, int scale, int a, int b, int c) {
        int predictor = Math.abs(a - b) < Math.abs(b - c) ? c : a;
        // The predictor is divided by scale with rounding and added to the coded value: index 2,
        // predictor 100 and scale 8 give (2 + 104 / 8) * 8 = 120.
        block.index = (block.index + (predictor + (scale >> 1)) / scale) * scale;
        return block.index;
    }

    // H.263 quantisation; coefficients in zigzag order. True when only the DC is left.
    public static boolean dequantIntra(int[] out, MacroblockInfo block, int q) {
        java.util.Arrays.fill(out, 0);
        out[0] = block.index;
        if (block.entries == null) {
            return true;
        }
        int n = 0;
        for (VlcEntry entry : block.entries) {
            n += entry.run + 1;
            int level = entry.level;
            // |F| = q(2|level| + 1), minus 1 when q is even: q 4 and level -2 give -(4 * 5 - 1) =
            // -19.
            int value = level == 0 ? 0 : q * (2 * Math.abs(level) + 1) - ((q & 1) == 0 ? 1 : 0);
            out[Tables2.ZIGZAG_8X8[n & 63]] = ArrayOps.clampCoefficient(level < 0 ? -value : value);
        }
        return false;
    }

    // MPEG quantisation with the default intra matrix, and mismatch control.
    public static boolean dequantInter(int[] out, MacroblockInfo block, int q) {
        java.util.Arrays.fill(out, 0);
        out[0] = block.index;
        if (block.entries == null) {
            return true;
        }
        int sum = out[0];
        int n = 0;
        for (VlcEntry entry : block.entries) {
            n += entry.run + 1;
            int pos = Tables2.ZIGZAG_8X8[n & 63];
            // The divisor is 16 here, where dequantCheck uses 32.
            int value = ArrayOps.clampCoefficient((2 * entry.level * Mpeg4Util.defaultIntraMatrix[pos] * q) / 16);
            out[pos] = value;
            sum += value;
        }
        if ((sum & 1) == 0) {
            out[63] ^= 1;
        }
        return false;
    }

    // Player, Java Sound and pixel helpers (com.quanoria.uv.media java/audio, java/video, sdk)

    /** 16-bit signed little-endian PCM at the track's rate and channel count. */
    public static javax.sound.sampled.AudioFormat toAudioFormat(final com.quanoria.uv.media.core.AudioTrackInfo trackInfo) {
        // The two flags make the samples signed and little-endian.
        return new javax.sound.sampled.AudioFormat(trackInfo.rate, 16, trackInfo.channels, true, false);
    }

    public static com.quanoria.uv.media.core.AudioTrackInfo toTrackInfo(final javax.sound.sampled.AudioFormat format) {
        // The float sample rate is truncated to an int.
        return new com.quanoria.uv.media.core.AudioTrackInfo((int) format.getSampleRate(), format.getChannels());
    }

    /** The mixer's name; a null mixer is the system default device. */
    public static String mixerName(final javax.sound.sampled.Mixer mixer) {
        return mixer == null ? "default" : mixer.getMixerInfo().getName();
    }

    /** Port mixers and the software mixing engine are not devices a user picks. */
    public static boolean isExcluded(final javax.sound.sampled.Mixer mixer) {
        final String name = mixerName(mixer);
        return name.startsWith("Port ") || name.startsWith("Java Sound Audio Engine");
    }

    public static boolean sameMixer(final javax.sound.sampled.Mixer a, final javax.sound.sampled.Mixer b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getMixerInfo().equals(b.getMixerInfo());
    }

    /** Stops and closes a line; null is ignored. */
    public static void closeLine(final javax.sound.sampled.Line line) {
        if (line == null) {
            return;
        }
        // A data line is stopped before it is closed.
        if (line instanceof javax.sound.sampled.DataLine) {
            ((javax.sound.sampled.DataLine) line).stop();
        }
        line.close();
    }

    /** Splits 16-bit signed little-endian interleaved samples into one float array per channel. */
    public static void deinterleave(final float[][] out, final byte[] data, final int offset, final int length, final int channels) {
        // A frame holds 2 bytes per channel, and a trailing partial frame is ignored: 10 bytes in
        // stereo give 2 frames.
        final int frames = length / (channels << 1);
        for (int i = 0, p = offset; i < frames; ++i) {
            for (int c = 0; c < channels; ++c, p += 2) {
                // The low byte is masked and the high byte stays signed, so 0x00 0x80 gives
                // -32768, which is -1.0f.
                out[c][i] = (short) ((data[p] & 0xFF) | (data[p + 1] << 8)) / 32768.0f;
            }
        }
    }

    public static com.quanoria.io.FloatArray[] convertBytes16LEToPcm(final byte[] data, final int offset, final int length, final int channels) {
        final float[][] out = new float[channels][length / (channels << 1)];
        deinterleave(out, data, offset, length, channels);
        final com.quanoria.io.FloatArray[] pcm = new com.quanoria.io.FloatArray[channels];
        for (int c = 0; c < channels; ++c) {
            pcm[c] = new com.quanoria.io.FloatArray(out[c]);
        }
        return pcm;
    }

    /** The image's ARGB pixels, row by row, into pixels when it is large enough, else a new array. */
    public static int[] toPixels(int[] pixels, final java.awt.image.BufferedImage image) {
        final int width = image.getWidth(), height = image.getHeight();
        // A null array or one that is too small is replaced; a larger one is filled from its
        // start.
        if (pixels == null || pixels.length < width * height) {
            pixels = new int[width * height];
        }
        // getRGB fills the array given and returns it, in the default ARGB model.
        return image.getRGB(0, 0, width, height, pixels, 0, width);
    }

    // Files
    /** Writes data as the file's whole content. */
    public static void writeFile(final java.io.File file, final byte[] data) {
        try {
            // Files.write creates the file or truncates an existing one.
            java.nio.file.Files.write(file.toPath(), data);
        } catch (final java.io.IOException e) {
            // Wrapped as unchecked because the method declares no IOException.
            throw new java.io.UncheckedIOException(e);
        }
    }

    // H.264 picture buffers and reconstruction (SliceDecoder, LoopFilter)
    public static byte clampToByte(final int value) {
        // Values are clamped before the cast, so 200 is stored as the byte -56 and reads back as
        // 200 after & 255.
        return (byte) (value < 0 ? 0 : value > 255 ? 255 : value);
    }

    /** n sets of 4:2:2 planes: chroma of half the width and the full height. */
    public static byte[][][] allocPlanes422(final int n, final int width, final int height) {
        final byte[][][] sets = new byte[n][][];
        for (int i = 0; i < n; ++i)
            sets[i] = new byte[][]{new byte[width * height], new byte[(width >> 1) * height], new byte[(width >> 1) * height]};
        return sets;
    }

    /** n sets of 4:4:4 planes. */
    public static byte[][][] allocPlanes444(final int n, final int width, final int height) {
        final byte[][][] sets = new byte[n][][];
        for (int i = 0; i < n; ++i)
            sets[i] = new byte[][]{new byte[width * height], new byte[width * height], new byte[width * height]};
        return sets;
    }

    /** Adds a 16x16 residual to the luma plane at (x, y). */
    public static void addLumaBlock(final byte[] plane, final int x, final int y, final int stride, final int[] block) {
        addBlock(plane, x, y, stride, block, 16);
    }

    /** Adds an 8x8 residual to a chroma plane at (x, y). */
    public static void addChromaBlock(final byte[] plane, final int x, final int y, final int stride, final int[] block) {
        addBlock(plane, x, y, stride, block, 8);
    }

    private static void addBlock(final byte[] plane, final int x, final int y, final int stride, final int[] block, final int size) {
        for (int i = 0; i < size; ++i)
            for (int j = 0, p = (y + i) * stride + x; j < size; ++j, ++p)
                plane[p] = clampToByte((plane[p] & 255) + block[i * size + j]);
    }

}
