/*
 * Builds a registry of EBML and Matroska element types, and factories that assemble element trees
 * for a writer. During class initialisation each constant's define call creates an ElementType
 * from its numeric id, name, type code and optional default, and stores it in a shared map;
 * DEFAULT_ELEMENTS then exposes that map read-only. Static fields initialise in textual order, so
 * the map must be declared before the first define and the read-only view after the last. The
 * create methods build master ElementValues whose children are constants defined here, which fixes
 * both the child order and the values written.
 */
package codec2;

import codec2.MatroskaEbml.ElementType;
import codec2.MatroskaEbml.ElementValue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The EBML and Matroska elements this package reads and writes, keyed in DEFAULT_ELEMENTS by id
 * without the length marker, and factories for the elements the writer builds. Data types are
 * those of MatroskaEbml.ElementType: 1 master, 2 binary, 3 signed, 4 unsigned, 5 float, 6 UTF-8,
 * 7 string, 8 date.
 */
public final class MatroskaIds {

    /**
     * Filled only by define during class initialisation; a later id equal to an earlier one would
     * replace that entry, since HashMap.put keeps the last value.
     */
    private static final Map<Integer, ElementType> elements = new HashMap<>();

    /**
     * Registers an element that has no default value.
     */
    private static ElementType define(final long id, final String name, final int dataType) {
        return define(id, name, dataType, null);
    }

    private static ElementType define(final long id, final String name, final int dataType, final Object defaultValue) {
        // Counts the id's significant bytes, 1 to 4: 0xEC gives 1, 0x4286 gives 2, 0x2AD7B1 gives
        // 3 and 0x1A45DFA3 gives 4. An id above 0xFFFFFFFF still gets 4 bytes, and its high bits
        // are dropped by the byte casts.
        final int length = id > 0xFFFFFF ? 4 : id > 0xFFFF ? 3 : id > 0xFF ? 2 : 1;
        final byte[] idBytes = new byte[length];
        // Writes the id big-endian, high byte first, so 0x2AD7B1 becomes 0x2A, 0xD7, 0xB1; the
        // EBML marker bits already sit in the id's top byte and are copied as they are.
        for (int i = 0; i < length; i++) idBytes[i] = (byte) (id >> (8 * (length - 1 - i)));
        final ElementType type = new ElementType(idBytes, name, dataType, defaultValue);
        // Keys the map by the ElementType's own id field rather than by the long passed in, so
        // lookups must use that form.
        elements.put(type.id, type);
        return type;
    }

    // EBML header
    public static final ElementType EBML = define(0x1A45DFA3L, "EBML", 1);
    /**
     * Unsigned elements carry Long defaults, matching type code 4; the float and string elements
     * below use Double and String defaults.
     */
    public static final ElementType EBMLVersion = define(0x4286, "EBMLVersion", 4, 1L);
    public static final ElementType EBMLReadVersion = define(0x42F7, "EBMLReadVersion", 4, 1L);
    public static final ElementType EBMLMaxIDLength = define(0x42F2, "EBMLMaxIDLength", 4, 4L);
    public static final ElementType EBMLMaxSizeLength = define(0x42F3, "EBMLMaxSizeLength", 4, 8L);
    public static final ElementType DocType = define(0x4282, "DocType", 7, "matroska");
    public static final ElementType DocTypeVersion = define(0x4287, "DocTypeVersion", 4, 1L);
    public static final ElementType DocTypeReadVersion = define(0x4285, "DocTypeReadVersion", 4, 1L);
    public static final ElementType Void = define(0xEC, "Void", 2);
    public static final ElementType CRC32 = define(0xBF, "CRC-32", 2);

    // Segment, meta seek and info
    public static final ElementType Segment = define(0x18538067L, "Segment", 1);
    public static final ElementType SeekHead = define(0x114D9B74L, "SeekHead", 1);
    public static final ElementType Seek = define(0x4DBB, "Seek", 1);
    public static final ElementType SeekID = define(0x53AB, "SeekID", 2);
    public static final ElementType SeekPosition = define(0x53AC, "SeekPosition", 4);
    public static final ElementType Info = define(0x1549A966L, "Info", 1);
    public static final ElementType SegmentUID = define(0x73A4, "SegmentUID", 2);
    /**
     * TimecodeScale counts nanoseconds, so the default of 1000000 makes one timecode unit a
     * millisecond.
     */
    public static final ElementType TimecodeScale = define(0x2AD7B1, "TimecodeScale", 4, 1000000L);
    /**
     * Duration is a float with no default, counted in timecode units.
     */
    public static final ElementType Duration = define(0x4489, "Duration", 5);
    public static final ElementType DateUTC = define(0x4461, "DateUTC", 8);
    public static final ElementType Title = define(0x7BA9, "Title", 6);
    public static final ElementType MuxingApp = define(0x4D80, "MuxingApp", 6);
    public static final ElementType WritingApp = define(0x5741, "WritingApp", 6);

    // Tracks
    public static final ElementType Tracks = define(0x1654AE6BL, "Tracks", 1);
    public static final ElementType TrackEntry = define(0xAE, "TrackEntry", 1);
    public static final ElementType TrackNumber = define(0xD7, "TrackNumber", 4);
    public static final ElementType TrackUID = define(0x73C5, "TrackUID", 4);
    public static final ElementType TrackType = define(0x83, "TrackType", 4);
    public static final ElementType FlagEnabled = define(0xB9, "FlagEnabled", 4, 1L);
    public static final ElementType FlagDefault = define(0x88, "FlagDefault", 4, 1L);
    public static final ElementType FlagForced = define(0x55AA, "FlagForced", 4, 0L);
    public static final ElementType FlagLacing = define(0x9C, "FlagLacing", 4, 1L);
    public static final ElementType MinCache = define(0x6DE7, "MinCache", 4, 0L);
    /**
     * DefaultDuration counts nanoseconds per frame and has no default.
     */
    public static final ElementType DefaultDuration = define(0x23E383, "DefaultDuration", 4);
    public static final ElementType Name = define(0x536E, "Name", 6);
    public static final ElementType Language = define(0x22B59C, "Language", 7, "eng");
    public static final ElementType CodecID = define(0x86, "CodecID", 7);
    public static final ElementType CodecPrivate = define(0x63A2, "CodecPrivate", 2);
    public static final ElementType CodecName = define(0x258688, "CodecName", 6);
    public static final ElementType CodecDelay = define(0x56AA, "CodecDelay", 4, 0L);
    public static final ElementType SeekPreRoll = define(0x56BB, "SeekPreRoll", 4, 0L);
    public static final ElementType Video = define(0xE0, "Video", 1);
    public static final ElementType FlagInterlaced = define(0x9A, "FlagInterlaced", 4, 0L);
    public static final ElementType PixelWidth = define(0xB0, "PixelWidth", 4);
    public static final ElementType PixelHeight = define(0xBA, "PixelHeight", 4);
    public static final ElementType DisplayWidth = define(0x54B0, "DisplayWidth", 4);
    public static final ElementType DisplayHeight = define(0x54BA, "DisplayHeight", 4);
    public static final ElementType DisplayUnit = define(0x54B2, "DisplayUnit", 4, 0L);
    public static final ElementType Audio = define(0xE1, "Audio", 1);
    /**
     * An audio track defaults to 8000.0 Hz and one channel.
     */
    public static final ElementType SamplingFrequency = define(0xB5, "SamplingFrequency", 5, 8000.0);
    public static final ElementType Channels = define(0x9F, "Channels", 4, 1L);
    public static final ElementType BitDepth = define(0x6264, "BitDepth", 4);

    // Clusters
    public static final ElementType Cluster = define(0x1F43B675L, "Cluster", 1);
    public static final ElementType Timecode = define(0xE7, "Timecode", 4);
    public static final ElementType Position = define(0xA7, "Position", 4);
    public static final ElementType PrevSize = define(0xAB, "PrevSize", 4);
    /**
     * SimpleBlock and Block hold frame payloads as binary data; ReferenceBlock is signed because
     * it gives a timecode offset that may point backwards or forwards.
     */
    public static final ElementType SimpleBlock = define(0xA3, "SimpleBlock", 2);
    public static final ElementType BlockGroup = define(0xA0, "BlockGroup", 1);
    public static final ElementType Block = define(0xA1, "Block", 2);
    public static final ElementType BlockDuration = define(0x9B, "BlockDuration", 4);
    public static final ElementType ReferenceBlock = define(0xFB, "ReferenceBlock", 3);
    public static final ElementType DiscardPadding = define(0x75A2, "DiscardPadding", 3);

    // Cues
    public static final ElementType Cues = define(0x1C53BB6BL, "Cues", 1);
    public static final ElementType CuePoint = define(0xBB, "CuePoint", 1);
    public static final ElementType CueTime = define(0xB3, "CueTime", 4);
    public static final ElementType CueTrackPositions = define(0xB7, "CueTrackPositions", 1);
    public static final ElementType CueTrack = define(0xF7, "CueTrack", 4);
    public static final ElementType CueClusterPosition = define(0xF1, "CueClusterPosition", 4);
    public static final ElementType CueRelativePosition = define(0xF0, "CueRelativePosition", 4);
    public static final ElementType CueDuration = define(0xB2, "CueDuration", 4);

    // Tags, chapters and attachments
    public static final ElementType Tags = define(0x1254C367L, "Tags", 1);
    public static final ElementType Tag = define(0x7373, "Tag", 1);
    public static final ElementType Targets = define(0x63C0, "Targets", 1);
    public static final ElementType TagTrackUID = define(0x63C5, "TagTrackUID", 4);
    public static final ElementType SimpleTag = define(0x67C8, "SimpleTag", 1);
    public static final ElementType TagName = define(0x45A3, "TagName", 6);
    public static final ElementType TagString = define(0x4487, "TagString", 6);
    public static final ElementType Chapters = define(0x1043A770L, "Chapters", 1);
    public static final ElementType Attachments = define(0x1941A469L, "Attachments", 1);

    /**
     * Wraps the map read-only. It is declared after every define so that all entries exist when
     * the view is taken; the view reflects the map rather than copying it.
     */
    public static final Map<Integer, ElementType> DEFAULT_ELEMENTS = Collections.unmodifiableMap(elements);

    /**
     * Builds the EBML header master with seven children in a fixed order. The version and maximum
     * length fields are written even where they equal their defaults, and both DocType versions
     * are written as 2.
     */
    public static ElementValue createEBML(final String docType) {
        return new ElementValue(EBML, new ElementValue[] {
                new ElementValue(EBMLVersion, 1L),
                new ElementValue(EBMLReadVersion, 1L),
                new ElementValue(EBMLMaxIDLength, 4L),
                new ElementValue(EBMLMaxSizeLength, 8L),
                new ElementValue(DocType, docType),
                new ElementValue(DocTypeVersion, 2L),
                new ElementValue(DocTypeReadVersion, 2L)});
    }

    /** Info with a millisecond timecode scale; a null title or date is left out. */
    public static ElementValue createInfo(final String app, final String title, final long durationMillis, final Date date) {
        // With the timecode scale fixed at one millisecond, Duration is the millisecond count as a
        // double: 90000 ms becomes 90000.0. A null date or title leaves a null slot at its
        // position, so the children array always has six slots.
        return new ElementValue(Info, new ElementValue[] {
                new ElementValue(TimecodeScale, 1000000L),
                new ElementValue(Duration, (double) durationMillis),
                date == null ? null : new ElementValue(DateUTC, date),
                title == null ? null : new ElementValue(Title, title),
                new ElementValue(MuxingApp, app),
                new ElementValue(WritingApp, app)});
    }

    /**
     * SeekID holds the target type's idBytes, so a reader can match it against the element it
     * meets; the position is written as given.
     */
    public static ElementValue createSeek(final ElementType type, final long position) {
        return new ElementValue(Seek, new ElementValue[] {
                new ElementValue(SeekID, type.idBytes),
                new ElementValue(SeekPosition, position)});
    }

    public static ElementValue createCuePoint(final long time, final int track, final long clusterPosition) {
        // Nests one CueTrackPositions under the CuePoint, so each call records one track's cluster
        // position; the int track is widened to long for the unsigned element.
        return new ElementValue(CuePoint, new ElementValue[] {
                new ElementValue(CueTime, time),
                new ElementValue(CueTrackPositions, new ElementValue[] {
                        new ElementValue(CueTrack, (long) track),
                        new ElementValue(CueClusterPosition, clusterPosition)})});
    }

    /** From packed audio info: channels << 24 | rate. */
    public static ElementValue createAudio(final int info) {
        // Takes channels from the top 8 bits with an unsigned shift and the rate from the low 24:
        // 2 << 24 | 48000 gives 2 channels at 48000.0 Hz. Rates above 16777215 or more than 255
        // channels cannot be packed this way.
        return new ElementValue(Audio, new ElementValue[] {
                new ElementValue(SamplingFrequency, (double) (info & 0xFFFFFF)),
                new ElementValue(Channels, (long) (info >>> 24))});
    }

    /** From packed video info: width << 16 | height. */
    public static ElementValue createVideo(final int info) {
        // Takes width from the high 16 bits and height from the low 16: 1920 << 16 | 1080 gives
        // 1920 by 1080, each limited to 0 through 65535.
        return new ElementValue(Video, new ElementValue[] {
                new ElementValue(PixelWidth, (long) (info >>> 16)),
                new ElementValue(PixelHeight, (long) (info & 0xFFFF))});
    }

    /**
     * Holds only constants and static factories, so no instances are made.
     */
    private MatroskaIds() {
    }
}
