/*
 * Lists container and stream formats, each with a numeric id and its file extension. toString
 * shows only the extension, so ISO prints as MediaContainer [mp4].
 */
package com.quanoria.uv.media.core;

public enum MediaContainer {
    /**
     * Ids follow two patterns, 0x0300_10xx and 0x0000_20x0. Six of the first kind (ASF, FLV, MKV,
     * MPEG_TS, VOB and WEBM) are values that MediaTrackInfo.getCodecDescription names.
     */
    AAC(0x0300_1001, "aac"),
    AC3(0x0300_1002, "ac3"),
    ASF(0x0300_1003, "asf"),
    AVI(0x0000_2010, "avi"),
    FLV(0x0300_1004, "flv"),
    H262(0x0300_1005, "h262"),
    H263(0x0300_1006, "h263"),
    H264(0x0300_1007, "h264"),
    H265(0x0300_1008, "h265"),
    ISO(0x0000_2020, "mp4"), // MPEG-4 Part 12 ISO base media format
    IVF(0x0300_1009, "ivf"),
    MKV(0x0300_100a, "mkv"),
    MP3(0x0300_100b, "mp3"),
    MPEG4(0x0300_100c, "mpeg4"),
    MPEG_TS(0x0300_100d, "ts"),
    MXF(0x0000_2030, "mxf"), // Material Exchange Format, SMPTE 377M
    OGG(0x0300_100e, "ogg"),
    QCIF(0x0000_2040, "qcif"),
    RTMP(0x0300_1011, "rtmp"),
    RTSP(0x0300_1013, "rtsp"),
    VOB(0x0300_100f, "vob"),
    WEBM(0x0300_1010, "webm"),
    Y4M(0x0000_2050, "y4m")
    ;

    public final int id;
    public final String extension;

    MediaContainer(final int id, final String extension) {
        this.id = id;
        this.extension = extension;
    }

    @Override
    public final String toString() {
        return new StringBuilder("MediaContainer [").append(this.extension).append("]").toString();
    }
}
