/*
 * Converts between ISO base media box payloads and the IsoBoxes model. On read, readLeafPayload
 * takes all bytes the stream reports as available; for known leaf types parseLeaf decodes them at
 * fixed offsets, and other types come back as a StreamChunk. On write, writeBox serializes a Box
 * into a caller-supplied array, recursing into Box[] children and filling in each size once its
 * content is written. createStsd builds a sample-entry payload using writeBox for the nested
 * boxes. All multi-byte fields are big-endian through BinaryIo.
 */
package codec2;

import codec2.IsoBoxes.*;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the payloads of ISO boxes. Leaf payloads are read into IsoBoxes objects; types
 * without a reader become a StreamChunk over the box content. stts and ctts entries are packed as
 * count << 32 | value.
 */
public final class IsoBoxCodec {

    private IsoBoxCodec() {
    }

    /** Returns version << 24 | flags. */
    public static int readFullBoxHeader(final InputStream in) throws IOException {
        return BinaryIo.readIntBE(in);
    }

    public static int readEntryCount(final InputStream in) throws IOException {
        return BinaryIo.readIntBE(in);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked for. A stream that ends
     * early raises EOFException instead of yielding a short array.
     */
    private static byte[] readFully(final InputStream in, final int length) throws IOException {
        final byte[] b = new byte[length];
        int n = 0;
        while (n < length) {
            final int r = in.read(b, n, length - n);
            if (r < 0) throw new EOFException();
            n += r;
        }
        return b;
    }

    private static long u32(final byte[] b, final int p) {
        // Masking makes the value unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1.
        return BinaryIo.readIntBE(b, p) & 0xFFFFFFFFL;
    }

    private static long u64(final byte[] b, final int p) {
        // Joins two unsigned halves, with the high word at p and the low word at p + 4.
        return (u32(b, p) << 32) | u32(b, p + 4);
    }

    public static Object readLeafPayload(final SeekableInputStream in, final int type) throws IOException {
        switch (type) {
            case 0x66747970: // ftyp
            case 0x6D766864: // mvhd
            case 0x746B6864: // tkhd
            case 0x6D646864: // mdhd
            case 0x68646C72: // hdlr
            case 0x75726C20: // url
            case 0x766D6864: // vmhd
            case 0x736D6864: // smhd
            case 0x73747364: // stsd
            case 0x73747473: // stts
            case 0x63747473: // ctts
            case 0x73747363: // stsc
            case 0x7374737A: // stsz
            case 0x73747373: // stss
            case 0x7374636F: // stco
            case 0x636F3634: // co64
            case 0x74726578: // trex
            case 0x74666864: // tfhd
            case 0x7472756E: // trun
            case 0x6D666864: // mfhd
            case 0x656C7374: // elst
            case 0x73647470: // sdtp
            case 0x7064696E: // pdin
                // The whole remaining content of a known leaf is read into memory and decoded from
                // the array.
                return parseLeaf(type, readFully(in, in.available()));
            default:
                // Every other type, containers included, is left unread as a StreamChunk over the
                // remaining content.
                return StreamChunk.open(in, in.available());
        }
    }

    private static Object parseLeaf(final int type, final byte[] b) {
        if (type == 0x66747970) { // ftyp
            // ftyp has no version/flags word: the major brand is at 0 and the minor version at 4,
            // then one 4-byte brand per slot. A 24-byte payload yields 4 brands, and a trailing
            // partial brand is dropped by the integer division.
            final int[] brands = new int[(b.length - 8) / 4];
            for (int i = 0; i < brands.length; i++) brands[i] = BinaryIo.readIntBE(b, 8 + 4 * i);
            return new Ftyp(BinaryIo.readIntBE(b, 0), BinaryIo.readIntBE(b, 4), brands);
        }
        // Every other handled type is a full box. The version is the top byte and the flags are
        // the low 24 bits of the first word, so fields start at p = 4.
        final int version = (b[0] & 0xFF);
        final int flags = BinaryIo.readIntBE(b, 0) & 0xFFFFFF;
        int p = 4;
        switch (type) {
            case 0x6D766864: { // mvhd
                final long ct, mt, duration;
                final int timeScale;
                if (version == 1) {
                    // Version 1 has 64-bit times and duration around a 32-bit timescale, 28 bytes
                    // in all. Version 0 has four 32-bit fields, 16 bytes in all.
                    ct = u64(b, p); mt = u64(b, p + 8); timeScale = BinaryIo.readIntBE(b, p + 16); duration = u64(b, p + 20); p += 28;
                } else {
                    ct = u32(b, p); mt = u32(b, p + 4); timeScale = BinaryIo.readIntBE(b, p + 8); duration = u32(b, p + 12); p += 16;
                }
                final int rate = BinaryIo.readIntBE(b, p);
                final int volume = BinaryIo.readShortBE(b, p + 4);
                // next_track_ID sits 76 bytes after the rate: rate 4, volume 2, reserved 10,
                // matrix 36 and pre_defined 24.
                return new Mvhd(ct, mt, timeScale, duration, rate, volume, BinaryIo.readIntBE(b, p + 76));
            }
            case 0x746B6864: { // tkhd
                final long ct, mt, duration;
                final int trackId;
                if (version == 1) {
                    // In version 1 the times are 64-bit, the track ID is at 16 and the 64-bit
                    // duration at 24, after 4 reserved bytes. In version 0 the track ID is at 8
                    // and the duration at 16, again after 4 reserved bytes.
                    ct = u64(b, p); mt = u64(b, p + 8); trackId = BinaryIo.readIntBE(b, p + 16); duration = u64(b, p + 24); p += 32;
                } else {
                    ct = u32(b, p); mt = u32(b, p + 4); trackId = BinaryIo.readIntBE(b, p + 8); duration = u32(b, p + 16); p += 20;
                }
                // The volume follows 8 reserved bytes plus the 2-byte layer and alternate group,
                // hence p + 12. Width and height at p + 52 and p + 56 (volume 2, reserved 2 and
                // matrix 36 further) are 16.16 fixed point, and >>> 16 keeps the integer part.
                final int volume = BinaryIo.readShortBE(b, p + 12);
                return new Tkhd(flags, ct, mt, trackId, duration, volume,
                        BinaryIo.readIntBE(b, p + 52) >>> 16, BinaryIo.readIntBE(b, p + 56) >>> 16);
            }
            case 0x6D646864: { // mdhd
                if (version == 1) {
                    // mdhd shares mvhd's time layout; the language and pre_defined fields after
                    // the duration are not read.
                    return new Mdhd(u64(b, p), u64(b, p + 8), BinaryIo.readIntBE(b, p + 16), u64(b, p + 20));
                }
                return new Mdhd(u32(b, p), u32(b, p + 4), BinaryIo.readIntBE(b, p + 8), u32(b, p + 12));
            }
            case 0x68646C72: { // hdlr
                // The name starts at 24, after version/flags, pre_defined, the handler type at 8
                // and 12 reserved bytes. It runs to the first zero byte, or to the end of the
                // payload if there is none.
                int end = 24;
                while (end < b.length && b[end] != 0) end++;
                return new Hdlr(BinaryIo.readIntBE(b, 8), BinaryIo.decodeUtf8(b, 24, end - 24));
            }
            case 0x75726C20: { // url
                // The same terminator scan is used for the location, which starts right after the
                // version/flags word.
                int end = 4;
                while (end < b.length && b[end] != 0) end++;
                return new Url(BinaryIo.decodeUtf8(b, 4, end - 4));
            }
            case 0x766D6864: // vmhd
                // The graphics mode is at 4, followed by three 16-bit opcolor values at 6, 8 and
                // 10.
                return new Vmhd(BinaryIo.readShortBE(b, 4), new int[] {BinaryIo.readShortBE(b, 6), BinaryIo.readShortBE(b, 8), BinaryIo.readShortBE(b, 10)});
            case 0x736D6864: // smhd
                return new Smhd((short) BinaryIo.readShortBE(b, 4));
            case 0x73747364: { // stsd
                final int n = BinaryIo.readIntBE(b, 4);
                final Stsd.StsdEntry[] entries = new Stsd.StsdEntry[n];
                p = 8;
                for (int i = 0; i < n; i++) {
                    // Each entry's size counts its own 8-byte size and type header. So the
                    // description copied is size - 8 bytes, and the next entry starts at p + size.
                    final int size = BinaryIo.readIntBE(b, p);
                    entries[i] = new Stsd.StsdEntry(BinaryIo.readIntBE(b, p + 4), BinaryIo.copyRange(b, p + 8, size - 8));
                    p += size;
                }
                return new Stsd(entries);
            }
            case 0x73747473: // stts
            case 0x63747473: { // ctts
                // Each entry is two 32-bit fields read as one u64, giving count << 32 | value. For
                // example, count 10 and value 1001 pack as 42949673961.
                final long[] entries = new long[BinaryIo.readIntBE(b, 4)];
                for (int i = 0; i < entries.length; i++) entries[i] = u64(b, 8 + 8 * i);
                return type == 0x73747473 ? new Stts(entries) : new Ctts(entries);
            }
            case 0x73747363: { // stsc
                final Stsc.StscEntry[] entries = new Stsc.StscEntry[BinaryIo.readIntBE(b, 4)];
                for (int i = 0; i < entries.length; i++) {
                    // Entries are 12 bytes each: first chunk, samples per chunk and sample
                    // description index, all read unsigned.
                    entries[i] = new Stsc.StscEntry(u32(b, 8 + 12 * i), u32(b, 12 + 12 * i), u32(b, 16 + 12 * i));
                }
                return new Stsc(entries);
            }
            case 0x7374737A: { // stsz
                final int constant = BinaryIo.readIntBE(b, 4);
                // A non-zero constant size means no per-sample table follows, only the count at 8.
                // With zero, the count is at 8 and one 32-bit size per sample starts at 12.
                if (constant != 0) return new Stsz(constant, BinaryIo.readIntBE(b, 8));
                final long[] sizes = new long[BinaryIo.readIntBE(b, 8)];
                for (int i = 0; i < sizes.length; i++) sizes[i] = u32(b, 12 + 4 * i);
                return new Stsz(sizes);
            }
            case 0x73747373: { // stss
                final long[] table = new long[BinaryIo.readIntBE(b, 4)];
                // One unsigned 32-bit sample number per entry.
                for (int i = 0; i < table.length; i++) table[i] = u32(b, 8 + 4 * i);
                return new Stss(table);
            }
            case 0x7374636F: // stco
            case 0x636F3634: { // co64
                final long[] offsets = new long[BinaryIo.readIntBE(b, 4)];
                for (int i = 0; i < offsets.length; i++) {
                    // stco uses 4-byte offsets and co64 8-byte ones. Both become Stco, so writeBox
                    // relies on the box type to pick the width again.
                    offsets[i] = type == 0x7374636F ? u32(b, 8 + 4 * i) : u64(b, 8 + 8 * i);
                }
                return new Stco(offsets);
            }
            case 0x74726578: // trex
                // trex is five consecutive 32-bit values after the header.
                return new Trex(BinaryIo.readIntBE(b, 4), BinaryIo.readIntBE(b, 8), BinaryIo.readIntBE(b, 12),
                        BinaryIo.readIntBE(b, 16), BinaryIo.readIntBE(b, 20));
            case 0x74666864: { // tfhd
                final int trackId = BinaryIo.readIntBE(b, p); p += 4;
                long base = 0;
                int sdi = 0, duration = 0, size = 0, sampleFlags = 0;
                // Optional fields follow the track ID in flag order 0x01, 0x02, 0x08, 0x10, 0x20.
                // Absent ones stay 0, and p advances only past fields that are present.
                if ((flags & 0x01) != 0) { base = u64(b, p); p += 8; }
                if ((flags & 0x02) != 0) { sdi = BinaryIo.readIntBE(b, p); p += 4; }
                if ((flags & 0x08) != 0) { duration = BinaryIo.readIntBE(b, p); p += 4; }
                if ((flags & 0x10) != 0) { size = BinaryIo.readIntBE(b, p); p += 4; }
                if ((flags & 0x20) != 0) { sampleFlags = BinaryIo.readIntBE(b, p); p += 4; }
                return new Tfhd(flags, trackId, base, sdi, duration, size, sampleFlags);
            }
            case 0x7472756E: { // trun
                // The sample count comes first, then the optional data offset (0x01) and
                // first-sample flags (0x04). Each sample then carries only the fields enabled by
                // 0x100, 0x200, 0x400 and 0x800, in that order; with flags 0x301, for example,
                // each sample takes 8 bytes.
                final Trun.TrunSample[] samples = new Trun.TrunSample[BinaryIo.readIntBE(b, p)]; p += 4;
                int dataOffset = 0, firstFlags = 0;
                if ((flags & 0x01) != 0) { dataOffset = BinaryIo.readIntBE(b, p); p += 4; }
                if ((flags & 0x04) != 0) { firstFlags = BinaryIo.readIntBE(b, p); p += 4; }
                for (int i = 0; i < samples.length; i++) {
                    int duration = 0, size = 0, sampleFlags = 0, cto = 0;
                    if ((flags & 0x100) != 0) { duration = BinaryIo.readIntBE(b, p); p += 4; }
                    if ((flags & 0x200) != 0) { size = BinaryIo.readIntBE(b, p); p += 4; }
                    if ((flags & 0x400) != 0) { sampleFlags = BinaryIo.readIntBE(b, p); p += 4; }
                    if ((flags & 0x800) != 0) { cto = BinaryIo.readIntBE(b, p); p += 4; }
                    samples[i] = new Trun.TrunSample(duration, size, sampleFlags, cto);
                }
                return new Trun(flags, dataOffset, firstFlags, samples);
            }
            case 0x6D666864: // mfhd
                // The sequence number is read unsigned at 4.
                return new Mfhd(u32(b, 4));
            case 0x656C7374: { // elst
                final Elst.ElstEntry[] entries = new Elst.ElstEntry[BinaryIo.readIntBE(b, 4)];
                p = 8;
                // Version 1 entries are 20 bytes: 64-bit duration, 64-bit media time, 16-bit rate
                // integer, and 2 fraction bytes that are skipped. Version 0 entries are 12 bytes,
                // with the media time read signed so -1 stays -1.
                for (int i = 0; i < entries.length; i++) {
                    if (version == 1) {
                        entries[i] = new Elst.ElstEntry(u64(b, p), u64(b, p + 8), BinaryIo.readShortBE(b, p + 16));
                        p += 20;
                    } else {
                        entries[i] = new Elst.ElstEntry(u32(b, p), BinaryIo.readIntBE(b, p + 4), BinaryIo.readShortBE(b, p + 8));
                        p += 12;
                    }
                }
                return new Elst(entries);
            }
            case 0x73647470: { // sdtp
                final Sdtp.SdtpEntry[] entries = new Sdtp.SdtpEntry[b.length - 4];
                // One flag byte per sample after the header, kept unsigned.
                for (int i = 0; i < entries.length; i++) entries[i] = new Sdtp.SdtpEntry(b[4 + i] & 0xFF);
                return new Sdtp(entries);
            }
            case 0x7064696E: { // pdin
                // One entry per whole 8-byte record after the header.
                final Pdin.PdinEntry[] entries = new Pdin.PdinEntry[(b.length - 4) / 8];
                for (int i = 0; i < entries.length; i++) entries[i] = new Pdin.PdinEntry();
                return new Pdin(entries);
            }
        }
        // Reached only for a type the switch doesn't handle.
        return null;
    }

    /**
     * Builds a one-entry stsd from a sample entry object: Mp4aEntry, AudioSampleEntry or
     * EncodedVisualEntry.
     */
    public static Stsd createStsd(final int type, final Object entry) {
        // 1024 bytes cover the fixed sample-entry fields and box headers. configLength adds the
        // variable esds and decoder-config payload lengths.
        final byte[] buffer = new byte[1024 + configLength(entry)];
        int p = 0;
        // reserved(6), data_reference_index(2)
        p += 6;
        // data_reference_index is always 1.
        p += BinaryIo.writeShortBE(buffer, p, 1);
        if (entry instanceof AudioSampleEntry) {
            final AudioSampleEntry a = (AudioSampleEntry) entry;
            p += 8; // version, revision, vendor
            p += BinaryIo.writeShortBE(buffer, p, a.channelCount);
            p += BinaryIo.writeShortBE(buffer, p, a.sampleSize);
            p += 4; // compression id, packet size
            // The rate is stored as 16.16 fixed point, so 44100 is written as 44100 << 16.
            p += BinaryIo.writeIntBE(buffer, p, a.sampleRate << 16);
            if (entry instanceof Mp4aEntry && ((Mp4aEntry) entry).esds != null) {
                // The esds is written as a nested box right after the fixed audio fields.
                p += writeBox(buffer, p, new Box(0x65736473 /* esds */, ((Mp4aEntry) entry).esds));
            }
        } else if (entry instanceof VisualSampleEntry) {
            final VisualSampleEntry v = (VisualSampleEntry) entry;
            p += 16; // pre_defined, reserved
            p += BinaryIo.writeShortBE(buffer, p, v.width);
            p += BinaryIo.writeShortBE(buffer, p, v.height);
            p += BinaryIo.writeIntBE(buffer, p, v.horizontalResolution << 16);
            p += BinaryIo.writeIntBE(buffer, p, v.verticalResolution << 16);
            p += 4; // reserved
            p += BinaryIo.writeShortBE(buffer, p, v.frameCount);
            // Names longer than 32 bytes are cut off. Shorter ones leave the rest of the 32-byte
            // field zero, because the buffer is freshly allocated.
            System.arraycopy(v.compressorName, 0, buffer, p, Math.min(32, v.compressorName.length));
            p += 32;
            p += BinaryIo.writeShortBE(buffer, p, v.depth);
            // pre_defined is written as 0xFFFF.
            p += BinaryIo.writeShortBE(buffer, p, 0xFFFF);
            if (entry instanceof EncodedVisualEntry) {
                for (final Box child : ((EncodedVisualEntry) entry).children) {
                    if (child != null) p += writeBox(buffer, p, child);
                }
            }
        }
        // Only the used prefix is copied out, so the description is exactly as long as what was
        // written.
        return new Stsd(type, BinaryIo.copyRange(buffer, 0, p));
    }

    private static int configLength(final Object entry) {
        int n = 0;
        // Only data bytes are counted; the fixed descriptor and box headers around them fall
        // within the 1024-byte allowance.
        if (entry instanceof Mp4aEntry && ((Mp4aEntry) entry).esds != null && ((Mp4aEntry) entry).esds.data != null) {
            n += ((Mp4aEntry) entry).esds.data.length;
        }
        if (entry instanceof EncodedVisualEntry) {
            for (final Box child : ((EncodedVisualEntry) entry).children) {
                if (child != null && child.payload instanceof DecoderConfig && ((DecoderConfig) child.payload).data != null) {
                    n += ((DecoderConfig) child.payload).data.length;
                }
            }
        }
        return n;
    }

    private static int writeFullBoxHeader(final byte[] b, final int p, final int version, final int flags) {
        // Flags are masked to 24 bits so they cannot spill into the version byte.
        return BinaryIo.writeIntBE(b, p, (version << 24) | (flags & 0xFFFFFF));
    }

    private static int writeDescriptor(final byte[] b, final int p, final int tag, final int length) {
        b[p] = (byte) tag;
        // The length goes out as four 7-bit groups, high group first, with bit 7 set on the first
        // three to mark continuation. For example, 300 is written as 0x80 0x80 0x82 0x2C. The
        // fixed 5-byte size lets enclosing descriptor lengths be computed ahead of time.
        b[p + 1] = (byte) (0x80 | (length >> 21));
        b[p + 2] = (byte) (0x80 | (length >> 14));
        b[p + 3] = (byte) (0x80 | (length >> 7));
        b[p + 4] = (byte) (length & 0x7F);
        return 5;
    }

    /**
     * Writes box at offset and returns its size. Containers write their non-null children; dref
     * also writes its full-box header and entry count.
     */
    public static int writeBox(final byte[] b, final int offset, final Box box) {
        // Content starts after the 8-byte size and type header. The size at offset is written
        // last, once p shows how many bytes the content took.
        int p = offset + 8;
        BinaryIo.writeIntBE(b, offset + 4, box.type);
        final Object v = box.payload;
        if (v instanceof Box[]) {
            // dref is a full box with an entry count, so that header and count precede its
            // children. Nulls are skipped both in the count and in the write loop, so the count
            // matches the entries written.
            if (box.type == 0x64726566) { // dref
                int n = 0;
                for (final Box c : (Box[]) v) if (c != null) n++;
                p += writeFullBoxHeader(b, p, 0, 0);
                p += BinaryIo.writeIntBE(b, p, n);
            }
            for (final Box c : (Box[]) v) {
                // Each recursive call returns the child's full size, which moves p past it.
                if (c != null) p += writeBox(b, p, c);
            }
        } else if (v instanceof Ftyp) {
            final Ftyp f = (Ftyp) v;
            p += BinaryIo.writeIntBE(b, p, f.majorBrand);
            p += BinaryIo.writeIntBE(b, p, f.minorVersion);
            for (final int brand : f.compatibleBrands) p += BinaryIo.writeIntBE(b, p, brand);
        } else if (v instanceof Mvhd) {
            final Mvhd m = (Mvhd) v;
            // Always written as version 0, so the 64-bit times and duration are cast to int and
            // only their low 32 bits are kept.
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeIntBE(b, p, (int) m.creationTime);
            p += BinaryIo.writeIntBE(b, p, (int) m.modificationTime);
            p += BinaryIo.writeIntBE(b, p, m.timeScale);
            p += BinaryIo.writeIntBE(b, p, (int) m.duration);
            p += BinaryIo.writeIntBE(b, p, m.rate);
            p += BinaryIo.writeShortBE(b, p, m.volume);
            // 10 reserved bytes follow the volume, and 24 bytes of pre_defined follow the matrix.
            p += 10;
            for (final int x : m.matrix) p += BinaryIo.writeIntBE(b, p, x);
            p += 24;
            p += BinaryIo.writeIntBE(b, p, m.nextTrackId);
        } else if (v instanceof Tkhd) {
            final Tkhd t = (Tkhd) v;
            p += writeFullBoxHeader(b, p, 0, t.flags);
            p += BinaryIo.writeIntBE(b, p, (int) t.creationTime);
            p += BinaryIo.writeIntBE(b, p, (int) t.modificationTime);
            p += BinaryIo.writeIntBE(b, p, t.trackId);
            // A reserved word sits between the track ID and the duration.
            p += 4;
            p += BinaryIo.writeIntBE(b, p, (int) t.duration);
            p += 12; // reserved, layer, alternate group
            p += BinaryIo.writeShortBE(b, p, t.volume);
            p += 2;
            for (final int x : t.matrix) p += BinaryIo.writeIntBE(b, p, x);
            // Width and height go back to 16.16 fixed point, reversing the >>> 16 applied on read.
            p += BinaryIo.writeIntBE(b, p, t.width << 16);
            p += BinaryIo.writeIntBE(b, p, t.height << 16);
        } else if (v instanceof Mdhd) {
            final Mdhd m = (Mdhd) v;
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeIntBE(b, p, (int) m.creationTime);
            p += BinaryIo.writeIntBE(b, p, (int) m.modificationTime);
            p += BinaryIo.writeIntBE(b, p, m.timeScale);
            p += BinaryIo.writeIntBE(b, p, (int) m.duration);
            p += BinaryIo.writeShortBE(b, p, 0x55C4); // 'und'
            p += 2;
        } else if (v instanceof Hdlr) {
            final Hdlr h = (Hdlr) v;
            p += writeFullBoxHeader(b, p, 0, 0);
            p += 4;
            p += BinaryIo.writeIntBE(b, p, h.type);
            p += 12;
            p += BinaryIo.writeUtf8(b, p, h.name);
            b[p++] = 0;
        } else if (v instanceof Url) {
            final Url u = (Url) v;
            final boolean local = u.location == null || u.location.isEmpty();
            // Flag 1 is written, with no string, when the location is null or empty.
            p += writeFullBoxHeader(b, p, 0, local ? 1 : 0);
            if (!local) {
                p += BinaryIo.writeUtf8(b, p, u.location);
                b[p++] = 0;
            }
        } else if (v instanceof Vmhd) {
            final Vmhd m = (Vmhd) v;
            p += writeFullBoxHeader(b, p, 0, 1);
            p += BinaryIo.writeShortBE(b, p, m.graphicsMode);
            for (final int c : m.opColor) p += BinaryIo.writeShortBE(b, p, c);
        } else if (v instanceof Smhd) {
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeShortBE(b, p, ((Smhd) v).balance);
            p += 2;
        } else if (v instanceof Stsd || (v == null && box.type == 0x73747364)) {
            // A stsd box with a null payload is still written, as a box holding an entry count of
            // 0.
            final Stsd.StsdEntry[] entries = v == null ? new Stsd.StsdEntry[0] : ((Stsd) v).entries;
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeIntBE(b, p, entries.length);
            for (final Stsd.StsdEntry e : entries) {
                // The entry size includes its 8-byte header, matching how parseLeaf steps through
                // entries.
                p += BinaryIo.writeIntBE(b, p, 8 + e.description.length);
                p += BinaryIo.writeIntBE(b, p, e.type);
                System.arraycopy(e.description, 0, b, p, e.description.length);
                p += e.description.length;
            }
        } else if (v instanceof Stts || v instanceof Ctts) {
            final long[] entries = v instanceof Stts ? ((Stts) v).entries : ((Ctts) v).entries;
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeIntBE(b, p, entries.length);
            // Each packed count << 32 | value writes back as the two 32-bit fields it was read
            // from.
            for (final long e : entries) p += BinaryIo.writeLongBE(b, p, e);
        } else if (v instanceof Stsc) {
            final Stsc.StscEntry[] entries = ((Stsc) v).entries;
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeIntBE(b, p, entries.length);
            for (final Stsc.StscEntry e : entries) {
                p += BinaryIo.writeIntBE(b, p, (int) e.firstChunk);
                p += BinaryIo.writeIntBE(b, p, (int) e.samplesPerChunk);
                p += BinaryIo.writeIntBE(b, p, (int) e.sampleDescriptionIndex);
            }
        } else if (v instanceof Stsz) {
            final Stsz s = (Stsz) v;
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeIntBE(b, p, s.constantSize);
            p += BinaryIo.writeIntBE(b, p, s.sampleCount);
            for (final long e : s.sizeTable) p += BinaryIo.writeIntBE(b, p, (int) e);
        } else if (v instanceof Elst) {
            // Version 1 holds any value that was read, 32- or 64-bit.
            final Elst.ElstEntry[] entries = ((Elst) v).entries;
            p += writeFullBoxHeader(b, p, 1, 0);
            p += BinaryIo.writeIntBE(b, p, entries.length);
            for (final Elst.ElstEntry e : entries) {
                p += BinaryIo.writeLongBE(b, p, e.segmentDuration);
                p += BinaryIo.writeLongBE(b, p, e.mediaTime);
                // The rate integer goes into the high 16 bits, and the rate fraction is written as
                // 0.
                p += BinaryIo.writeIntBE(b, p, e.mediaRateInteger << 16);
            }
        } else if (v instanceof Stco) {
            final long[] offsets = ((Stco) v).offsets;
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeIntBE(b, p, offsets.length);
            // The box type decides between 8-byte co64 and 4-byte stco offsets.
            for (final long e : offsets) p += box.type == 0x636F3634 ? BinaryIo.writeLongBE(b, p, e) : BinaryIo.writeIntBE(b, p, (int) e);
        } else if (v instanceof Stss) {
            final long[] table = ((Stss) v).syncTable;
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeIntBE(b, p, table.length);
            for (final long e : table) p += BinaryIo.writeIntBE(b, p, (int) e);
        } else if (v instanceof Trex) {
            final Trex t = (Trex) v;
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeIntBE(b, p, t.trackId);
            p += BinaryIo.writeIntBE(b, p, t.defaultSampleDescriptionIndex);
            p += BinaryIo.writeIntBE(b, p, t.defaultSampleDuration);
            p += BinaryIo.writeIntBE(b, p, t.defaultSampleSize);
            p += BinaryIo.writeIntBE(b, p, t.defaultSampleFlags);
        } else if (v instanceof Tfhd) {
            final Tfhd t = (Tfhd) v;
            p += writeFullBoxHeader(b, p, 0, t.flags);
            p += BinaryIo.writeIntBE(b, p, t.trackId);
            // Optional fields are written in the same flag order parseLeaf reads them.
            if ((t.flags & 0x01) != 0) p += BinaryIo.writeLongBE(b, p, t.baseDataOffset);
            if ((t.flags & 0x02) != 0) p += BinaryIo.writeIntBE(b, p, t.sampleDescriptionIndex);
            if ((t.flags & 0x08) != 0) p += BinaryIo.writeIntBE(b, p, t.defaultSampleDuration);
            if ((t.flags & 0x10) != 0) p += BinaryIo.writeIntBE(b, p, t.defaultSampleSize);
            if ((t.flags & 0x20) != 0) p += BinaryIo.writeIntBE(b, p, t.defaultSampleFlags);
        } else if (v instanceof Trun) {
            final Trun t = (Trun) v;
            p += writeFullBoxHeader(b, p, 0, t.flags);
            p += BinaryIo.writeIntBE(b, p, t.samples.length);
            // Same layout as parseLeaf: the optional header fields, then each sample's enabled
            // fields in flag order.
            if ((t.flags & 0x01) != 0) p += BinaryIo.writeIntBE(b, p, t.dataOffset);
            if ((t.flags & 0x04) != 0) p += BinaryIo.writeIntBE(b, p, t.firstSampleFlags);
            for (final Trun.TrunSample s : t.samples) {
                if ((t.flags & 0x100) != 0) p += BinaryIo.writeIntBE(b, p, s.duration);
                if ((t.flags & 0x200) != 0) p += BinaryIo.writeIntBE(b, p, s.size);
                if ((t.flags & 0x400) != 0) p += BinaryIo.writeIntBE(b, p, s.flags);
                if ((t.flags & 0x800) != 0) p += BinaryIo.writeIntBE(b, p, s.compositionTimeOffset);
            }
        } else if (v instanceof Mfhd) {
            p += writeFullBoxHeader(b, p, 0, 0);
            p += BinaryIo.writeIntBE(b, p, (int) ((Mfhd) v).sequenceNumber);
        } else if (v instanceof Esds) {
            // ES_Descriptor > DecoderConfigDescriptor (AAC audio) > DecoderSpecificInfo, then
            // SLConfigDescriptor.
            final byte[] asc = ((Esds) v).data == null ? new byte[0] : ((Esds) v).data;
            p += writeFullBoxHeader(b, p, 0, 0);
            // ES_Descriptor length is 3 for ES_ID and flags, 5 + 13 for the
            // DecoderConfigDescriptor header and fixed part, 5 + asc for DecoderSpecificInfo, and
            // 5 + 1 for SLConfigDescriptor; a 2-byte asc gives 34.
            p += writeDescriptor(b, p, 3, 3 + 5 + 13 + 5 + asc.length + 5 + 1);
            p += BinaryIo.writeShortBE(b, p, 0);
            b[p++] = 0;
            // The DecoderConfigDescriptor body is 13 fixed bytes plus the nested
            // DecoderSpecificInfo of 5 + asc bytes.
            p += writeDescriptor(b, p, 4, 13 + 5 + asc.length);
            b[p++] = 0x40;
            b[p++] = 0x15;
            p += 11; // buffer size, max and average bitrate
            p += writeDescriptor(b, p, 5, asc.length);
            System.arraycopy(asc, 0, b, p, asc.length);
            p += asc.length;
            p += writeDescriptor(b, p, 6, 1);
            b[p++] = 2;
        } else if (v instanceof DecoderConfig) {
            final byte[] data = ((DecoderConfig) v).data;
            // Decoder-config payloads are copied as they are after the header, as are raw byte[]
            // payloads below.
            System.arraycopy(data, 0, b, p, data.length);
            p += data.length;
        } else if (v instanceof byte[]) {
            System.arraycopy((byte[]) v, 0, b, p, ((byte[]) v).length);
            p += ((byte[]) v).length;
        }
        // The size covers header and content, and it is also returned so callers can advance past
        // this box.
        BinaryIo.writeIntBE(b, offset, p - offset);
        return p - offset;
    }
}
