/*
 * Models media container boxes as typed Java records and converts between stream bytes and those
 * records. readBoxes walks a SeekableInputStream header by header, recursing into a fixed set of
 * container codes and asking a BoxFilter which boxes to keep. The result is a tree of Box objects
 * whose payload is either a Box[] of children or a record such as Tkhd or Stsd. The find helpers
 * search one level of such an array by type code, and the codec helpers map sample-description
 * codes to codec IDs and pull out decoder configuration. createTrackBox goes the other way,
 * assembling a new track tree with empty sample tables from a MediaTrackInfo, and writeBox hands a
 * tree to IsoBoxCodec to write into a byte buffer.
 */
package codec2;

import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoTrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers and nested box records; every type code compared here is the int that
 * readBox reads as a box's type, and toFourCc turns it back into four characters.
 */
public final class IsoBoxes {
    /**
     * Brand record that keeps its brands as raw type-code ints; the compatibleBrands array is
     * stored as passed, not copied, so a caller changing it later changes this record too.
     */
    public static final class Ftyp {
        public final int majorBrand;
        public final int minorVersion;
        public final int[] compatibleBrands;
        public Ftyp(int majorBrand, int minorVersion, int[] compatibleBrands) {
            this.majorBrand = majorBrand;
            this.minorVersion = minorVersion;
            this.compatibleBrands = compatibleBrands;
        }
        public final String toString() {
            StringBuilder brands;
            (brands = new StringBuilder()).append("[");
            // Joins each brand's characters with commas and no trailing comma, so two brands print
            // as [X,Y] and an empty array prints as [].
            for(int i = 0; i < this.compatibleBrands.length; ++i) {
                brands.append(IsoBoxes.toFourCc(this.compatibleBrands[i]));
                if (i < this.compatibleBrands.length - 1) {
                    brands.append(",");
                }
            }
            brands.append("]");
            return (new StringBuilder("Iso.Ftyp[majorBrand=")).append(IsoBoxes.toFourCc(this.majorBrand)).append(",minorVersion=").append(this.minorVersion).append(",compatibleBrands=").append(brands).append("]").toString();
        }
    }
    
    /**
     * Shared zero-length default for Stts, Stsz and Stco; a zero-length array has no slots to
     * write, so sharing one instance across every empty table cannot leak changes between them.
     */
    private static final long[] EMPTY_LONG_ARRAY = new long[0];

    public static final String toFourCc(int value) {
        byte[] bytes;
        // Writes the int into a new 4-byte buffer with BinaryIo.writeIntBE and decodes those bytes
        // with new String(byte[]), which uses the platform default charset; in this class the
        // result only feeds toString output and the error message in readBox.
        BinaryIo.writeIntBE(bytes = new byte[4], 0, value);
        return new String(bytes);
    }

    //找到Box类型为type的Box，返回其内容
    public static <T> T findBoxValue(Box[] boxes, int type) {
        Box box;
        // Returns the payload of the first box of that type, or null when none matches; the cast
        // to T is unchecked, so a wrong T fails only where the caller uses the result.
        return (box = findBox(boxes, type)) == null ? null : (T)box.payload;
    }

    //找到Box类型为type的Box
    public static Box findBox(Box[] boxes, int type) {
        // Searches only the top level of the given array and never descends into container
        // payloads; the first match in array order wins when a type occurs twice, and an empty
        // array gives null.
        Box[] candidates = boxes;
        int length = boxes.length;

        for(int i = 0; i < length; ++i) {
            Box box;
            if ((box = candidates[i]).type == type) {
                return box;
            }
        }
        return null;
    }

    //Box[]中，先找是否含有TYPE_stco，如果没有，再找是否含有TYPE_co64
    public static Box findMetadataBox(Box[] boxes) {
        Box box;
        // The first lookup's result is kept whenever it is non-null; only a miss triggers the
        // second search, so when both types are present the box of type 1937007471 is returned
        // whatever the array order.
        return (box = findBox(boxes, 1937007471)) == null ? findBox(boxes, 1668232756) : box;
    }

    //mdia -> minf 下的媒体头类型：smhd 返回 0，vmhd/nmhd 返回 1，gmhd 返回 2，找不到返回 -1
    public static int getObjectType(Box[] boxes) {
        Box mdia;
        // Descends two levels by type code, first to the box found at this level and then into its
        // children; a miss at either level gives -1.
        if ((mdia = findBox(boxes, 1835297121)) == null) {
            return -1;
        } else {
            Box minf;
            if ((minf = findBox((Box[])mdia.payload, 1835626086)) == null) {
                return -1;
            } else {
                Box[] children;
                if ((children = (Box[])minf.payload) == null) {
                    return -1;
                } else {
                    Box[] candidates = children;
                    int length = children.length;

                    // The first child whose type is one of the four listed codes decides the
                    // result, so child order matters when several are present; children of any
                    // other type fall through the empty default and are passed over.
                    for(int i = 0; i < length; ++i) {
                        Box child = candidates[i];
                        switch(child.type) {
                        case 1735223396:
                            return 2;
                        case 1852663908:
                        case 1986881636:
                            return 1;
                        case 1936549988:
                            return 0;
                        default:
                        }
                    }

                    return -1;
                }
            }
        }
    }

    //mvex -> trex  找到trackId = trackId的trex
    public static Trex findSampleEntry(Box[] boxes, int trackId) {
        // Looks for boxes of type 1953654136 at this level only, so the caller must pass the array
        // that directly contains those boxes rather than the top of the tree.
        Box[] candidates = boxes;
        int length = boxes.length;

        for(int i = 0; i < length; ++i) {
            Box box;
            Trex trex;
            // The short-circuit && casts the payload to Trex only for boxes of that type; the
            // first match is returned, or null when no such box has the requested trackId.
            if ((box = candidates[i]).type == 1953654136 && (trex = (Trex)box.payload).trackId == trackId) {
                return trex;
            }
        }

        return null;
    }

    //Box[]包含tkhd，返回tkhd里的trackId
    public static int getTrackId(Box[] boxes) {
        // Precondition: a box of type 1953196132 must be at this level with a Tkhd payload;
        // otherwise findBox returns null and reading .payload throws NullPointerException.
        return ((Tkhd)findBox(boxes, 1953196132).payload).trackId;
    }

    //需要含有Tfhd，返回Tfhd的trackId
    public static int getFragmentTrackId(Box[] boxes) {
        // Same precondition for type 1952868452: findBoxValue returns null when the box is absent,
        // and reading trackId then throws NullPointerException.
        return ((Tfhd)findBoxValue(boxes, 1952868452)).trackId;
    }

    //读取输入流
    public static Box[] readBoxes(SeekableInputStream input, BoxFilter filter) throws IOException {
        // Starts the recursive walk at the top level with parent type 0; the filter is consulted
        // for every box at every depth.
        return readBoxList(input, filter, 0);
    }


    //读取输入流
    private static Box[] readBoxList(SeekableInputStream input, BoxFilter filter, int parentType) throws IOException {
        ArrayList boxes = new ArrayList(16);

        // Eight bytes is the smallest header, a 4-byte size plus a 4-byte type, so a shorter tail
        // is left unread rather than parsed as a partial box; a nested call's input is its
        // parent's SliceInputStream, so its loop ends when that stream reports fewer than 8 bytes.
        while(input.available() >= 8) {
            // A box rejected by the filter comes back as null and is not stored, so the array
            // holds only the accepted boxes.
            Box box = readBox(input, filter);
            if (box != null) {
                boxes.add(box);
            }
        }

        // Passing an array of exactly the list's size lets toArray fill and return it, so the
        // result holds just the kept boxes in stream order.
        return (Box[])boxes.toArray(new Box[boxes.size()]);
    }

    //读取输入流，返回box
    private static Box readBox(SeekableInputStream input, BoxFilter filter) throws IOException {
        // The 32-bit size is masked so it reads as unsigned: a stored 0xFFFFFFFF becomes
        // 4294967295 rather than -1.
        long size = BinaryIo.readIntBE(input) & 0xFFFFFFFFL;
        int type = BinaryIo.readIntBE(input);
        int extendedHeaderSize = 0;
        // A size of 1 means a 64-bit size follows the type, making the header 16 bytes;
        // extendedHeaderSize records the extra 8 so they are subtracted below.
        if (size == 1L) {
            size = BinaryIo.readLongBE(input);
            extendedHeaderSize = 8;
        }

        long available = input.available();
        // Content is the total size minus the header: size 24 gives 24 - 8 - 0 = 16 bytes, an
        // extended size of 40 gives 40 - 8 - 8 = 24, and size 0 takes everything the stream still
        // reports as available.
        long contentSize = size == 0L ? available : (size - 8L) - (long)extendedHeaderSize;
        // A declared size smaller than its own header, such as 4, gives a negative content size
        // and aborts the whole parse with an IOException naming the box type.
        if (contentSize < 0L) {
            throw new IOException("Invalid box size " + size + " for box " + toFourCc(type));
        }
        // A box that claims more than remains is clamped to the available bytes, so a truncated
        // last box is read short instead of failing.
        if (contentSize > available) {
            contentSize = available;
        }

        // All payload reading below goes through this wrapper built with contentSize, which lets
        // the finally block skip whatever the readers leave behind.
        SliceInputStream boxInput = new SliceInputStream(input, contentSize);

        try {
            Box box;
            // The listed codes are treated as containers whose content is a run of child boxes;
            // every other code, including ones with no record class here, is handed to
            // IsoBoxCodec.readLeafPayload.
            switch(type) {
            // 容器类型，递归读取子box
            case 1668116342:
            case 1684631142:
            case 1701082227:
            case 1835297121:
            case 1835365473:
            case 1835626086:
            case 1836019558:
            case 1836019574:
            case 1836475768:
            case 1937007212:
            case 1952542836:
            case 1953653094:
            case 1953653099:
            case 2002876005:
                // A rejected container returns null before its children are read, so none of its
                // descendants reach the filter; the finally block then skips its content.
                if (!filter.isContainerType(type)) {
                    box = null;
                    break;
                }
                box = new Box(type, readBoxList(boxInput, filter, type));
                // addContainer runs only after readBoxList has already passed each accepted child
                // to addLeaf or addContainer, so the filter sees a parent after all its
                // descendants.
                filter.addContainer(box);
                break;
            // dref：先读取头部字段，再读取子box
            case 1685218662:
                if (!filter.isContainerType(type)) {
                    box = null;
                    break;
                }
                // This code has header fields before its children; both reads discard their
                // results, and skipping them is what keeps those fields from being misread as the
                // first child's header.
                IsoBoxCodec.readFullBoxHeader(boxInput);
                IsoBoxCodec.readEntryCount(boxInput);
                box = new Box(type, readBoxList(boxInput, filter, type));
                filter.addContainer(box);
                break;
            default:
                if (!filter.isLeafType(type)) {
                    box = null;
                    break;
                }
                // The payload object's class depends on the type code and is chosen by
                // IsoBoxCodec; callers cast it back, as getTrackId does with Tkhd.
                box = new Box(type, IsoBoxCodec.readLeafPayload(boxInput, type));
                filter.addLeaf(box);
                break;
            }
            return box;
        } finally {
            // Skipping the remainder, whether the reader consumed all, some or none of it, and
            // also when an exception is thrown, leaves the caller's stream at the next box header.
            boxInput.skip(boxInput.available());
        }
    }

    //将样本描述类型映射为编解码器ID
    public static int normalizeCodec(int type) {
        // Several sample-description codes collapse to one codec ID, and createTrackBox reverses
        // two of them: 1836069985 maps to 3210752, which createTrackBox writes back under
        // 1836069985, and 1635148593 maps to 18837176, written back under 1635148593.
        switch(type) {
        case 875967080:
        case 1635148593:
        case 1748121140:
            return 18837176;
        case 1398165809:
            return 21720759;
        case 1748121139:
        case 1932670515:
            return 18837175;
        case 1751479857: // hev1
        case 1752589105: // hvc1
            return 18837177;
        case 1836069985:
            return 3210752;
        case 1836070003:
        case 1836070006:
            return 19984824;
        case 1919706400:
            return 21041860;
        case 1936684916:
            return 3941120;
        // Unrecognised codes come back unchanged, so the result is either a codec ID or the
        // original type code, and the value alone does not say which.
        default:
            return type;
        }
    }

    //根据样本描述类型获取解码配置
    public static byte[] getCodecConfig(int type, Object entry) {
        // Each case casts entry without a check, so the caller must pass the matching payload
        // class: EncodedVisualEntry for the first five codes, then Mp4aEntry, AvcConfig,
        // Hvc1Entry, or a raw byte[] for 1919706400.
        switch(type) {
        case 875967080:
        case 1635148593:
        case 1748121140:
            // The configuration lives in a child box of type 1635148611 inside the entry, the same
            // child createTrackBox builds around a DecoderConfig; if that child is absent, reading
            // .payload throws NullPointerException.
            return ((DecoderConfig)findBox(((EncodedVisualEntry)entry).children, 1635148611).payload).data;
        case 1751479857: // hev1
        case 1752589105: // hvc1
            return ((DecoderConfig)findBox(((EncodedVisualEntry)entry).children, 1752589123 /* hvcC */).payload).data;
        case 1836069985:
            // getEsdsBytes turns a null Esds into a null result, so an entry built without one
            // yields no configuration instead of an exception.
            return getEsdsBytes(((Mp4aEntry)entry).esds);
        case 1836070003:
            return getEsdsBytes(((AvcConfig)entry).config);
        case 1836070006:
            return getEsdsBytes(((Hvc1Entry)entry).config);
        case 1919706400:
            // For this code the entry already is the configuration array and is returned as is,
            // not copied.
            return (byte[])entry;
        case 1936684916:
            // These two codes have no stored configuration; each call returns a new one-byte array
            // holding 0 or 1, so a caller may modify its result freely.
            return new byte[]{0};
        case 1953984371:
            return new byte[]{1};
        // Null tells the caller that no configuration is known for this type.
        default:
            return null;
        }
    }

    //根据类型创建Box
    public static Box newContainerBox(int type, List<Box> children) {
        // The list is copied into a new array here, so later changes to the list do not alter the
        // box's children.
        return new Box(type, (Box[])children.toArray(new Box[children.size()]));
    }

    //根据轨道信息创建trak
    public static Box createTrackBox(MediaTrackInfo info, int timeScale) {
        // Only a track whose info.type is 0 gets a nonzero volume; every other track is written
        // with 0.
        int volume = info.type == 0 ? 256 : 0;
        int width = 0;
        int height = 0;
        // Width and height stay 0 unless the codec passes hasLeadingOne, the same test that picks
        // the video handler and media header below.
        if (CodecUtil.hasLeadingOne(info.codec)) {
            VideoTrackInfo dimensions;
            width = (dimensions = ArrayOps.toVideoTrackInfo(info.codec, info.codecConfig)).width;
            height = dimensions.height;
        }
        // info.duration is scaled by timeScale / 1000 with the multiplication first, so 2500 at a
        // time scale of 44100 gives 2500 * 44100 / 1000 = 110250 without losing the fraction; a
        // negative duration is stored as 0.
        Box tkhd = new Box(1953196132, new Tkhd(15, 0L, 0L, info.id, info.duration < 0L ? 0L : info.duration * timeScale / 1000L, volume, width, height));
        int codec = info.codec;
        byte[] codecConfig = info.codecConfig;
        // The media header carries the time scale, with zero times and a zero duration.
        Box mdhd = new Box(1835296868, new Mdhd(0L, 0L, timeScale, 0L));
        int handlerType = 0;
        String handlerName = "";
        // The handler is chosen in order: video when hasLeadingOne holds, else audio when
        // isAudioCodec holds, else type 0 with an empty name.
        if (CodecUtil.hasLeadingOne(codec)) {
            handlerType = 1986618469;
            handlerName = "VideoHandler";
        } else if (BitReader.isAudioCodec(codec)) {
            handlerType = 1936684398;
            handlerName = "SoundHandler";
        }
        Box hdlr = new Box(1751411826, new Hdlr(handlerType, handlerName));
        // Uses the same two tests in the same order as the handler, so the handler and the media
        // header describe the same kind of track.
        Box mediaHeader = CodecUtil.hasLeadingOne(codec) ? new Box(1986881636, new Vmhd()) : BitReader.isAudioCodec(codec) ? new Box(1936549988, new Smhd()) : null;
        // The data-reference part is fixed: one Url entry with an empty location inside the dref
        // box, which sits inside the dinf box.
        Box url = new Box(1970433056, new Url(""));
        Box dref = new Box(1685218662, new Box[]{url});
        Box dinf = new Box(1684631142, new Box[]{dref});
        Stsd stsd = null;
        // A sample description is built only for codec IDs 3210752 and 18837176; any other codec
        // leaves stsd null.
        switch(codec) {
        case 3210752: {
            // Channels and rate come from decoding the configuration, while the raw configuration
            // bytes go unchanged into the Esds.
            AudioTrackInfo audioConfig = ArrayOps.toAudioTrackInfo(codec, codecConfig);
            AudioSampleEntry audioEntry = new AudioSampleEntry(audioConfig.channels, audioConfig.rate);
            Esds esds = new Esds(codecConfig);
            stsd = IsoBoxCodec.createStsd(1836069985, new Mp4aEntry(audioEntry, esds));
            break;
        }
        case 18837176: {
            // The sample entry takes its size from the codec config directly. The track header
            // above takes it from the track info, so the two paths can be changed separately.
            VideoTrackInfo dimensions = ArrayOps.toVideoTrackInfo(codec, codecConfig);
            VisualSampleEntry visualEntry = new VisualSampleEntry(dimensions.width, dimensions.height, 72, 72, 1, new byte[32], 24);
            // The configuration is wrapped as a child box of type 1635148611, which is where
            // getCodecConfig looks for it under sample-description code 1635148593.
            stsd = IsoBoxCodec.createStsd(1635148593, new EncodedVisualEntry(visualEntry, new Box[]{new Box(1635148611, new DecoderConfig(codecConfig))}));
            break;
        }
        default:
            break;
        }
        // Every sample table starts empty through its no-argument constructor; nothing in this
        // method adds samples, chunks or offsets.
        Box stsdBox = new Box(1937011556, stsd);
        Box stts = new Box(1937011827, new Stts());
        Box stsc = new Box(1937011555, new Stsc());
        Box stsz = new Box(1937011578, new Stsz());
        Box stco = new Box(1937007471, new Stco());
        Box stbl = new Box(1937007212, new Box[]{stsdBox, stts, stsc, stsz, stco});
        Box minf = new Box(1835626086, new Box[]{mediaHeader, dinf, stbl});
        Box mdia = new Box(1835297121, new Box[]{mdhd, hdlr, minf});
        // The finished tree is trak(tkhd, mdia(mdhd, hdlr, minf(media header, dinf(dref(url)),
        // stbl(stsd, stts, stsc, stsz, stco)))), with children in that order.
        return new Box(1953653099, new Box[]{tkhd, mdia});
    }

    //每帧的样本数
    public static int getSamplesPerFrame(MediaTrackInfo info) {
        // Codec 3207552 gives 1152 samples per frame, 3210752 gives 1024, and every other codec,
        // including 18837176, counts each frame as a single sample.
        switch(info.codec) {
        case 3207552:
            return 1152;
        case 3210752:
            return 1024;
        default:
            return 1;
        }
    }

    /**
     * Only codec 18837176 gets a nonzero default, 65536; every other codec gets 0.
     */
    public static int getDefaultSampleFlags(MediaTrackInfo info) {
        switch(info.codec) {
        case 18837176:
            return 65536;
        default:
            return 0;
        }
    }

    public static int writeBox(byte[] buffer, Box box) {
        // Always writes from offset 0 of buffer and returns IsoBoxCodec.writeBox's result
        // unchanged.
        return IsoBoxCodec.writeBox(buffer, 0, box);
    }

    //获取Esds对象的data字节数组
    private static byte[] getEsdsBytes(Esds esds) {
        return esds == null ? null : esds.data;
    }

    /**
     * Shared audio fields for the audio sample-entry records; the subclasses build from an
     * existing entry through the copy constructor and add at most one field.
     */
    public static class AudioSampleEntry {
        public final int channelCount;
        public final int sampleSize;
        public final int sampleRate;

        /**
         * Defaults sampleSize to 16 when only channels and rate are known, the form createTrackBox
         * uses.
         */
        public AudioSampleEntry(int channelCount, int sampleRate) {
            this(channelCount, 16, sampleRate);
        }

        public AudioSampleEntry(int channelCount, int sampleSize, int sampleRate) {
            this.channelCount = channelCount;
            this.sampleSize = sampleSize;
            this.sampleRate = sampleRate;
        }

        public AudioSampleEntry(AudioSampleEntry other) {
            this(other.channelCount, other.sampleSize, other.sampleRate);
        }
    }

    /**
     * Adds no fields, like the two classes below, so the subclass itself is the only thing that
     * sets it apart from its parent.
     */
    public static final class AlacEntry extends AudioSampleEntry {
        public AlacEntry(AudioSampleEntry entry) {
            super(entry);
        }
    }

    public static final class Ec3Entry extends AudioSampleEntry {
        public Ec3Entry(AudioSampleEntry entry) {
            super(entry);
        }
    }

    public static final class Ac3Entry extends AudioSampleEntry {
        public Ac3Entry(AudioSampleEntry entry) {
            super(entry);
        }
    }

    /**
     * Carries the Esds whose bytes getCodecConfig returns for code 1836069985; the one-argument
     * constructor leaves it null, which getCodecConfig reports as no configuration.
     */
    public static final class Mp4aEntry extends AudioSampleEntry {
        public final Esds esds;
        public Mp4aEntry(AudioSampleEntry entry, Esds esds) {
            super(entry);
            this.esds = esds;
        }
        public Mp4aEntry(AudioSampleEntry entry) {
            this(entry, (Esds)null);
        }
        public Mp4aEntry() {
            super(-1, -1, -8000);
            this.esds = null;
        }
    }

    /**
     * Visual sample-entry fields shared by the subclasses below; compressorName is stored as
     * passed.
     */
    public static class VisualSampleEntry {
        public final int width;
        public final int height;
        public final int horizontalResolution;
        public final int verticalResolution;
        public final int frameCount;
        public final byte[] compressorName;
        public final int depth;

        public VisualSampleEntry(int width, int height, int horizontalResolution, int verticalResolution, int frameCount, byte[] compressorName, int depth) {
            this.width = width;
            this.height = height;
            this.horizontalResolution = horizontalResolution;
            this.verticalResolution = verticalResolution;
            this.frameCount = frameCount;
            this.compressorName = compressorName;
            this.depth = depth;
        }

        /**
         * Copies the field values but shares the compressorName array with other, so a change to
         * its bytes shows in both entries.
         */
        public VisualSampleEntry(VisualSampleEntry other) {
            this(other.width, other.height, other.horizontalResolution, other.verticalResolution, other.frameCount, other.compressorName, other.depth);
        }
    }

    public static final class AvcEntry extends VisualSampleEntry {
        public AvcEntry(VisualSampleEntry entry) {
            super(entry);
        }
    }

    /**
     * Its Esds is what getCodecConfig returns the bytes of for code 1836070006, and a null config
     * gives a null result there.
     */
    public static final class Hvc1Entry extends VisualSampleEntry {
        public final Esds config;
        public Hvc1Entry(VisualSampleEntry entry, Esds config) {
            super(entry);
            this.config = config;
        }
    }

    /**
     * Wraps raw decoder configuration bytes without copying them.
     */
    public static final class DecoderConfig {
        public final byte[] data;
        public DecoderConfig(byte[] data) {
            this.data = data;
        }
        public DecoderConfig(byte[] data, byte unused) {
            this.data = data;
        }
    }

    /**
     * Holds the child boxes found inside a visual entry; getCodecConfig searches them for the
     * configuration child.
     */
    public static final class EncodedVisualEntry extends VisualSampleEntry {
        public final Box[] children;
        public EncodedVisualEntry(VisualSampleEntry entry, Box[] children) {
            super(entry);
            this.children = children;
        }
    }

    public static final class Esds {
        public final byte[] data;
        public Esds(byte[] data) {
            this.data = data;
        }
        /**
         * Prints no bytes, so logging a box tree does not dump the configuration data.
         */
        public final String toString() {
            return "Iso.Esds[]"; }
    }

    /**
     * Default filter accepts every type and ignores the callbacks; readBox asks isContainerType or
     * isLeafType before reading a payload and calls addContainer or addLeaf after building the
     * box, so a subclass can prune subtrees by returning false or collect boxes in the callbacks.
     */
    public static class BoxFilter {
        public BoxFilter()  {}

        public boolean isLeafType(int type) {
            return true;
        }

        public void addLeaf(Box box) {
        }

        public boolean isContainerType(int type) {
            return true;
        }

        public void addContainer(Box box) {
        }
    }

    /**
     * The payload form getCodecConfig expects for code 1836070003; its config may be null, which
     * gives a null result there.
     */
    public static final class AvcConfig {
        public final Esds config;
        public AvcConfig(Esds config) {
            this.config = config;
        }
    }

    public static final class Moov {
    }

    public static final class Tkhd {
        public final int flags;
        public final long creationTime;
        public final long modificationTime;
        public final int trackId;
        public final long duration;
        public final int[] matrix;
        public final int volume;
        public final int width;
        public final int height;

        public Tkhd(int flags, long creationTime, long modificationTime, int trackId, long duration, int volume, int width, int height) {
            // Each instance gets its own new matrix array, so changing one track's matrix cannot
            // affect another; the constructor takes no matrix, so every Tkhd starts with these
            // nine values.
            int[] defaultMatrix = new int[]{65536, 0, 0, 0, 65536, 0, 0, 0, 1073741824};
            this.matrix = defaultMatrix;
            this.flags = flags;
            this.creationTime = creationTime;
            this.modificationTime = modificationTime;
            this.trackId = trackId;
            this.duration = duration;
            this.volume = volume;
            this.width = width;
            this.height = height;
        }

        /**
         * Flags print as uppercase hexadecimal, so the 15 that createTrackBox passes appears as
         * 0xF.
         */
        public final String toString() {
            return (new StringBuilder("Iso.Tkhd[flags=0x")).append(Integer.toHexString(this.flags).toUpperCase()).append(",creationTime=").append(this.creationTime).append(",modificationTime=").append(this.modificationTime).append(",trackId=").append(this.trackId).append(",duration=").append(this.duration).append(",volume=").append(this.volume).append(",width=").append(this.width).append(",height=").append(this.height).append("]").toString();
        }
    }

    public static final class Mdhd {
        public final long creationTime;
        public final long modificationTime;
        public final int timeScale;
        public final long duration;
        private String[] language;

        public Mdhd(long creationTime, long modificationTime, int timeScale, long duration) {
            // The public constructor always supplies StringUtils.EMPTY_STRINGS as the language
            // list.
            this(creationTime, modificationTime, timeScale, duration, StringUtils.EMPTY_STRINGS);
        }

        private Mdhd(long creationTime, long modificationTime, int timeScale, long duration, String[] language) {
            this.creationTime = creationTime;
            this.modificationTime = modificationTime;
            this.timeScale = timeScale;
            this.duration = duration;
            this.language = language;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Mdhd[creationTime=")).append(this.creationTime).append(",modificationTime=").append(this.modificationTime).append(",timeScale=").append(this.timeScale).append(",duration=").append(this.duration).append(",language=").append(Arrays.toString(this.language)).append("]").toString();
        }
    }

    /**
     * 记录媒体的组件类型以及回放组件
     */
    public static final class Hdlr {
        public final int type;
        public final String name;
        public Hdlr(int type, String name) {
            this.type = type;
            this.name = name;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Hdlr[type=")).append(IsoBoxes.toFourCc(this.type)).append(",name=").append(this.name).append("]").toString();
        }
    }


    public static final class Dref {
    }

    public static final class Url {
        public final String location;
        public Url(String location) {
            this.location = location;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Url[location=")).append(this.location).append("]").toString();
        }
    }


    public static final class Vmhd {
        public final int graphicsMode;
        public final int[] opColor;
        /**
         * Each default Vmhd gets its own three-element opColor array of zeros and a graphicsMode
         * of 0.
         */
        public Vmhd() {
            this(0, new int[3]);
        }
        public Vmhd(int graphicsMode, int[] opColor) {
            this.graphicsMode = graphicsMode;
            this.opColor = opColor;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Vmhd[graphicsmode=")).append(this.graphicsMode).append(",opcolor=").append(Arrays.toString(this.opColor)).append("]").toString();
        }
    }

    public static final class Smhd {
        public final int balance;
        public Smhd() {
            this(0);
        }
        public Smhd(int balance) {
            this.balance = balance;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Smhd[balance=")).append(this.balance).append("]").toString();
        }
    }

    public static final class Dinf {
    }

    /**
     * Sample-description table; each entry keeps its type code and its description as raw bytes.
     */
    public static final class Stsd {
        public final StsdEntry[] entries;

        public Stsd(StsdEntry[] entries) {
            this.entries = entries;
        }

        /**
         * Convenience form that wraps a single entry in a one-element array.
         */
        public Stsd(int type, byte[] description) {
            this.entries = new StsdEntry[]{new StsdEntry(type, description)};
        }

        public final String toString() {
            return (new StringBuilder("Iso.Stsd[entries=")).append(Arrays.toString(this.entries)).append("]").toString();
        }

        public static final class StsdEntry {
            public final int type;
            public final byte[] description;

            public StsdEntry(int type, byte[] description) {
                this.type = type;
                this.description = description;
            }

            /**
             * Two entries are equal when their type codes match and their description arrays hold
             * the same bytes under Arrays.equals, which also counts two null descriptions as
             * equal.
             */
            public final boolean equals(Object other) {
                if (other == null) {
                    return false;
                } else if (other == this) {
                    return true;
                } else if (!(other instanceof StsdEntry)) {
                    return false;
                } else {
                    StsdEntry entry;
                    if (this.type != (entry = (StsdEntry)other).type) {
                        return false;
                    } else {
                        if (!Arrays.equals(this.description, entry.description)) {
                            return false;
                        }

                        return true;
                    }
                }
            }

            /**
             * Hashing by type alone stays consistent with equals, because equal entries always
             * share a type; entries of one type with different bytes share a hash but remain
             * unequal.
             */
            public final int hashCode() {
                return this.type;
            }

            public final String toString() {
                StringBuilder builder = (new StringBuilder("Iso.Stsd.Entry[type=")).append(IsoBoxes.toFourCc(this.type)).append(",description=0x");
                return builder.append(ByteArrays.toHex(this.description)).append("]").toString();
            }
        }
    }

    /**
     * 管理sample时长信息，因为sample时长可能不一致
     */
    public static final class Stts {
        /**
         * Kept as a flat long array and printed as is.
         */
        public final long[] entries;
        public Stts() {
            this(EMPTY_LONG_ARRAY);
        }
        public Stts(long[] entries) {
            this.entries = entries;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Stts[entries=")).append(Arrays.toString(this.entries)).append("]").toString();
        }
    }

    /**
     * chunk 信息
     */
    public static final class Stsc {
        public final StscEntry[] entries;
        public Stsc() {
            this(new StscEntry[0]);
        }
        public Stsc(StscEntry[] entries) {
            this.entries = entries;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Stsc[entries=")).append(Arrays.toString(this.entries)).append("]").toString();
        }

        public static final class StscEntry {
            public final long firstChunk;
            public final long samplesPerChunk;
            public final long sampleDescriptionIndex;
            public StscEntry(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex) {
                this.firstChunk = firstChunk;
                this.samplesPerChunk = samplesPerChunk;
                this.sampleDescriptionIndex = sampleDescriptionIndex;
            }
            public final boolean equals(Object other) {
                if (other == null) {
                    return false;
                } else if (other == this) {
                    return true;
                } else if (!(other instanceof StscEntry)) {
                    return false;
                } else {
                    StscEntry entry = (StscEntry)other;
                    // Equal only when firstChunk, samplesPerChunk and sampleDescriptionIndex all
                    // match.
                    return this.firstChunk != entry.firstChunk ? false : (this.samplesPerChunk != entry.samplesPerChunk ? false : this.sampleDescriptionIndex == entry.sampleDescriptionIndex);
                }
            }
            /**
             * firstChunk cast to int stays consistent with equals because equal entries share
             * firstChunk; values above Integer.MAX_VALUE wrap around.
             */
            public final int hashCode() {
                return (int)this.firstChunk;
            }
            public final String toString() {
                return (new StringBuilder("Iso.Stsc.Entry[firstChunk=")).append(this.firstChunk).append(",samplesPerChunk=").append(this.samplesPerChunk).append(",sampleDescIndex=").append(this.sampleDescriptionIndex).append("]").toString();
            }
        }
    }

    /**
     * sample size
     */
    public static final class Stsz {
        /**
         * A constantSize of 0 marks the table form; every constructor that takes a table sets it
         * to 0.
         */
        public final int constantSize;
        /** The number of samples: given with a constant size, the table's length otherwise. */
        public final int sampleCount;
        public final long[] sizeTable;
        /**
         * The no-argument form is the table form with an empty table, so sampleCount is 0.
         */
        public Stsz() {
            this(EMPTY_LONG_ARRAY);
        }

        /**
         * For example Stsz(512, 10) keeps constantSize 512 and sampleCount 10 with an empty table.
         */
        public Stsz(int constantSize, int sampleCount) {
            this.constantSize = constantSize;
            this.sampleCount = sampleCount;
            this.sizeTable = EMPTY_LONG_ARRAY;
        }

        /**
         * For example the table {100, 200} gives constantSize 0 and sampleCount 2; the array is
         * stored as passed.
         */
        public Stsz(long[] sizeTable) {
            this.constantSize = 0;
            this.sampleCount = sizeTable.length;
            this.sizeTable = sizeTable;
        }

        public final String toString() {
            // Prints constantSize when it is nonzero and the table otherwise, so a constant-size
            // record built with size 0 prints as an empty table.
            return (new StringBuilder("Iso.Stsz[")).append(this.constantSize != 0 ? (new StringBuilder("constantSize=")).append(this.constantSize).toString() : (new StringBuilder("sizeTable=")).append(Arrays.toString(this.sizeTable)).toString()).append("]").toString();
        }
    }

    /**
     * chunk offset
     */
    public static final class Stco {
        public final long[] offsets;
        public Stco() {
            this(EMPTY_LONG_ARRAY);
        }
        public Stco(long[] offsets) {
            this.offsets = offsets;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Stco[offsets=")).append(Arrays.toString(this.offsets)).append("]").toString();
        }
    }

    public static final class Ctts {
        public final long[] entries;

        public Ctts(long[] entries) {
            this.entries = entries;
        }

        public final String toString() {
            return (new StringBuilder("Iso.Ctts[entries=")).append(Arrays.toString(this.entries)).append("]").toString();
        }
    }

    public static final class Stss {
        public final long[] syncTable;
        public Stss(long[] syncTable) {
            this.syncTable = syncTable;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Stss[syncTable=")).append(Arrays.toString(this.syncTable)).append("]").toString();
        }
    }

    public static final class Mvhd {
        public final long creationTime;
        public final long modificationTime;
        public final int timeScale;
        public final long duration;
        public final int rate;
        public final int volume;
        public final int[] matrix;
        public final int nextTrackId;

        public Mvhd(long creationTime, long modificationTime, int timeScale, long duration, int rate, int volume, int nextTrackId) {
            // Like Tkhd, each instance gets its own new copy of the same nine matrix values.
            int[] defaultMatrix = new int[]{65536, 0, 0, 0, 65536, 0, 0, 0, 1073741824};
            this.matrix = defaultMatrix;
            this.creationTime = creationTime;
            this.modificationTime = modificationTime;
            this.timeScale = timeScale;
            this.duration = duration;
            this.rate = rate;
            this.volume = volume;
            this.nextTrackId = nextTrackId;
        }

        public final String toString() {
            return (new StringBuilder("Iso.Mvhd[creationTime=")).append(this.creationTime).append(",modificationTime=").append(this.modificationTime).append(",timeScale=").append(this.timeScale).append(",duration=").append(this.duration).append(",rate=").append(this.rate).append(",volume=").append(this.volume).append(",nextTrackId=").append(this.nextTrackId).append("]").toString();
        }
    }

    /**
     * Keyed by trackId, which findSampleEntry compares to pick one record among several of the
     * same type.
     */
    public static final class Trex {
        public final int trackId;
        public final int defaultSampleDescriptionIndex;
        public final int defaultSampleDuration;
        public final int defaultSampleSize;
        public final int defaultSampleFlags;
        public Trex(int trackId, int defaultSampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags) {
            this.trackId = trackId;
            this.defaultSampleDescriptionIndex = defaultSampleDescriptionIndex;
            this.defaultSampleDuration = defaultSampleDuration;
            this.defaultSampleSize = defaultSampleSize;
            this.defaultSampleFlags = defaultSampleFlags;
        }
        public final String toString() {
            // Flags print in lowercase hexadecimal here, unlike the uppercase used by Tkhd.
            return (new StringBuilder("Iso.Trex[trackId=")).append(this.trackId).append(",defaultSampleDescriptionIndex=").append(this.defaultSampleDescriptionIndex).append(",defaultSampleDuration=").append(this.defaultSampleDuration).append(",defaultSampleSize=").append(this.defaultSampleSize).append(",defaultSampleFlags=0x").append(Integer.toHexString(this.defaultSampleFlags)).append("]").toString();
        }
    }

    public static final class Mvex {
    }

    public static final class Moof {

    }

    public static final class Traf {

    }

    public static final class Tfhd {
        public final int flags;
        public final int trackId;
        public final long baseDataOffset;
        public final int sampleDescriptionIndex;
        public final int defaultSampleDuration;
        public final int defaultSampleSize;
        public final int defaultSampleFlags;
        /**
         * The short form sets flags to 1 and every default field to 0, so only trackId and
         * baseDataOffset carry information.
         */
        public Tfhd(int trackId, long baseDataOffset) {
            this(1, trackId, baseDataOffset, 0, 0, 0, 0);
        }
        public Tfhd(int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags) {
            this.flags = flags;
            this.trackId = trackId;
            this.baseDataOffset = baseDataOffset;
            this.sampleDescriptionIndex = sampleDescriptionIndex;
            this.defaultSampleDuration = defaultSampleDuration;
            this.defaultSampleSize = defaultSampleSize;
            this.defaultSampleFlags = defaultSampleFlags;
        }
        public final String toString() {
            StringBuilder builder = (new StringBuilder("Iso.Tfhd[flags=")).append(this.flags).append(",trackId=").append(this.trackId).append(",baseDataOffset=").append(this.baseDataOffset).append(",sampleDescriptionIndex=").append(this.sampleDescriptionIndex).append(",defaultSampleDuration=").append(this.defaultSampleDuration).append(",defaultSampleSize=").append(this.defaultSampleSize).append(",defaultSampleFlags=");
            return builder.append(this.defaultSampleFlags).append("]").toString();
        }
    }

    public static final class Trun {
        public static final class TrunSample {
            public final int duration;
            public final int size;
            public final int flags;
            public final int compositionTimeOffset;
            public TrunSample(int duration, int size, int flags, int compositionTimeOffset) {
                this.duration = duration;
                this.size = size;
                this.flags = flags;
                this.compositionTimeOffset = compositionTimeOffset;
            }
            public final String toString() {
                StringBuilder builder = (new StringBuilder("Iso.Trun.SI[duration=")).append(this.duration).append(",size=").append(this.size).append(",flags=").append(this.flags).append(",compositionTimeOffset=");
                return builder.append(this.compositionTimeOffset).append("]").toString();
            }
        }

        /**
         * firstSampleFlags is held apart from the flags stored in each TrunSample of samples.
         */
        public final int flags;
        public final int dataOffset;
        public final int firstSampleFlags;
        public final TrunSample[] samples;
        public Trun(int flags, int dataOffset, int firstSampleFlags, TrunSample[] samples) {
            this.flags = flags;
            this.dataOffset = dataOffset;
            this.firstSampleFlags = firstSampleFlags;
            this.samples = samples;
        }
        public final String toString() {
            StringBuilder builder = (new StringBuilder("Iso.Trun[flags=")).append(this.flags).append(",dataOffset=").append(this.dataOffset).append(",firstSampleFlags=").append(this.firstSampleFlags).append(",samples=");
            return builder.append(Arrays.toString(this.samples)).append("]").toString();
        }
    }

    public static final class Mfhd {
        public final long sequenceNumber;
        public Mfhd(long sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Mfhd[sequenceNumber=")).append(this.sequenceNumber).append("]").toString();
        }
    }

    public static final class Udta {

    }

    public static final class Meta {

    }

    public static final class Tref {

    }

    public static final class Alis {
        public Alis() {}
        public final String toString() {
            return "Iso.Alis[]";
        }
    }

    public static final class Gmhd {
    }

    public static final class TrackDimensions {
        private int width;
        private int height;

        public TrackDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
        public final String toString() {
            // Each value prints as its high 16 bits, a dot, then its low 16 bits as a plain
            // integer: 20971520 (320 << 16) prints as 320.0, and 98304 (65536 + 32768) prints as
            // 1.32768, not 1.5.
            StringBuilder builder = (new StringBuilder("Iso.TrackDimensions[width=")).append(this.width >> 16).append(".");
            // Because >> is an arithmetic shift, a negative value keeps its sign in the high part,
            // while & 0xFFFF always gives a low part from 0 to 65535.
            builder.append(this.width & '\uffff').append(",height=").append(this.height >> 16).append(".").append(this.height & '\uffff').append("]");
            return builder.toString();
        }
    }

    public static final class Sdtp {
        private SdtpEntry[] entries;

        public Sdtp(SdtpEntry[] entries) {
            this.entries = entries;
        }

        public final String toString() {
            return (new StringBuilder("Iso.Sdtp[entries=")).append(Arrays.toString(this.entries)).append("]").toString();
        }

        public static final class SdtpEntry {
            private int sample;

            public SdtpEntry(int sample) {
                this.sample = sample;
            }

            public final String toString() {
                return (new StringBuilder("Iso.Sdtp.Entry[sample=")).append(this.sample).append("]").toString();
            }
        }
    }

    /**
     * Edit-list record whose fields and entry fields are package-private, so only code in codec2
     * can read them.
     */
    public static final class Elst {
        public Elst(Elst.ElstEntry[] entries) {
            this.entries = entries;
        }
        public final String toString() {
            return (new StringBuilder("Iso.Elst[")).append(Arrays.toString(this.entries)).append("]").toString();
        }
        final ElstEntry[] entries;
        public static final class ElstEntry {
            public ElstEntry(long segmentDuration, long mediaTime, int mediaRateInteger) {
                this.segmentDuration = segmentDuration;
                this.mediaTime = mediaTime;
                this.mediaRateInteger = mediaRateInteger;
            }
            final long segmentDuration;
            final long mediaTime;
            final int mediaRateInteger;

            public final String toString() {
                return (new StringBuilder("Iso.Elst.Entry[segment_duration=")).append(this.segmentDuration).append(",media_time=").append(this.mediaTime).append(",media_rate_integer=").append(this.mediaRateInteger).append("]").toString();
            }
        }
    }

    /**
     * PdinEntry has no fields or toString, so printing a Pdin shows only each entry's default
     * Object text.
     */
    public static final class Pdin {
        private PdinEntry[] entries;

        public Pdin(PdinEntry[] entries) {
            this.entries = entries;
        }

        public final String toString() {
            return (new StringBuilder("Iso.Pdin[entries=")).append(Arrays.toString(this.entries)).append("]").toString();
        }

        public static final class PdinEntry {
        }
    }

    /**
     * Node of every parsed or built tree: a container holds a Box[] of its children as payload,
     * and a leaf holds a record object.
     */
    public static final class Box {
        public final int type;
        public final Object payload;
        public Box(int type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
        /**
         * When payload is a Box[], append prints the array's default Object text rather than the
         * children, so printing a container does not show its subtree.
         */
        public final String toString() {
            return (new StringBuilder("Iso.Box [")).append(IsoBoxes.toFourCc(this.type)).append(", ").append(this.payload).append("]").toString();
        }
    }
}
