/*
 * Collects video codec ids and static helpers that delegate to codec2 routines for H.264, H.265,
 * Sorenson H.263, VP8 and VP9 data: finding parameter sets, building configuration records,
 * reshaping NAL data and reading frame sizes. A frame size travels as one int, with the width in
 * the high 16 bits and the height in the low 16. getFrameSize picks a reader by codec, and
 * getInfo, getVideoWidth and getVideoHeight unpack the result.
 */
package com.quanoria.uv.media.core;

import com.quanoria.io.ByteArray;

import codec2.BinaryIo;
import codec2.ByteArrays;
import codec2.CodecUtil;

public final class VideoCodec {
    public static final int UNKNOWN = -1;
    public static final int H261 = 18837173;
    /**
     * H262 and MPEG2 share one value, so either name matches the same codec and a switch can list
     * only one of them.
     */
    public static final int H262 = 18837174;
    public static final int MPEG2 = 18837174;
    public static final int H263 = 18837175;
    public static final int H263_SORENSON = 21720759;
    public static final int H264 = 18837176;
    public static final int H265 = 18837177;
    public static final int MJPEG = 19984816;
    public static final int MPEG1 = 19984821;
    public static final int MPEG4 = 19984824;
    public static final int MRLE = 19993284;
    public static final int QRLE = 21041860;
    public static final int SCREEN_VIDEO_1 = 21582005;
    public static final int SCREEN_VIDEO_2 = 21582006;
    public static final int TSCC = 21831810;
    public static final int VP6 = 22347526;
    public static final int VP8 = 22347528;
    public static final int VP9 = 22347529;
    public static final int YCBCR = 26843545;

    /**
     * Unpacks width << 16 | height into text. The & 0xFFFF removes the sign bits that the
     * arithmetic shift copies in, so widths up to 65535 come out right. For example, 0x028001E0
     * gives "640x480".
     */
    public static String getInfo(final int videoCodecInfo) {
        final int width = videoCodecInfo >> 16 & 0xFFFF;
        final int height = videoCodecInfo & 0xFFFF;
        return new StringBuilder().append(width).append("x").append(height).toString();
    }

    public static int getVideoWidth(final int videoCodecInfo) {
        return videoCodecInfo >> 16 & 0xFFFF;
    }

    public static int getVideoHeight(final int videoCodecInfo) {
        return videoCodecInfo & 0xFFFF;
    }

    public static boolean isVideoKeyFrame(final int videoCodecType, final ByteArray videoData) {
        return CodecUtil.isKeyFrame(videoCodecType, videoData);
    }

    public static int getH263SorensonInfo(final byte[] pictureHeader) {
        return CodecUtil.parseSize(pictureHeader);
    }

    public static int getH263SorensonInfo(final ByteArray pictureHeader) {
        return CodecUtil.parseSize(pictureHeader);
    }

    /**
     * The two overloads delegate to different CodecUtil routines: extractSps here, and
     * concatNalUnits for ByteArray input.
     */
    public static byte[] getH264CodecConfigNals(final byte[] nals) {
        return CodecUtil.extractSps(nals);
    }

    public static byte[] getH264CodecConfigNals(final ByteArray nals) {
        return CodecUtil.concatNalUnits(nals);
    }

    public static byte[] getH264CodecConfig(final ByteArray seqParamSet, final ByteArray picParamSet) {
        return CodecUtil.buildAvcConfig(seqParamSet, picParamSet);
    }

    public static byte[] getH264CodecConfig(final ByteArray[] seqParamSets, final ByteArray[] picParamSets) {
        return CodecUtil.buildAvcConfig(seqParamSets, picParamSets);
    }

    public static ByteArray getH264Sps(final byte[] nals) {
        return CodecUtil.getFirstSps(nals);
    }

    public static ByteArray getH264Sps(final ByteArray nals) {
        return CodecUtil.getFirstSps(nals);
    }

    public static ByteArray getH264Pps(final byte[] nals) {
        return CodecUtil.getFirstPps(nals);
    }

    public static ByteArray getH264Pps(final ByteArray nals) {
        return CodecUtil.getFirstPps(nals);
    }

    /**
     * Passes a fresh four-element crop array that the caller never sees; to supply your own array,
     * use the two-argument form.
     */
    public static int getH264Info(final byte[] seqParamSet) {
        final int[] cropUnit = new int[4];
        return getH264Info(seqParamSet, cropUnit);
    }

    public static int getH264Info(final byte[] seqParamSet, final int[] cropUnit) {
        return CodecUtil.parseSpsDimensions(seqParamSet, cropUnit);
    }

    public static int getH264Info(final ByteArray seqParamSet) {
        final int[] cropUnit = new int[4];
        return getH264Info(seqParamSet, cropUnit);
    }

    public static int getH264Info(final ByteArray seqParamSet, final int[] cropUnit) {
        return CodecUtil.parseSpsDimensions(seqParamSet, cropUnit);
    }

    public static ByteArray[] getH264Nals(final ByteArray nals) {
        return CodecUtil.splitNalUnits(nals);
    }

    /**
     * The H.265 counterparts below call these same CodecUtil routines, scanNalUnits and
     * convertAnnexB, with the same argument.
     */
    public static ByteArray replaceH264NalSizeWith00000001(final ByteArray h264NalsAndVlc) {
        return CodecUtil.scanNalUnits(h264NalsAndVlc);
    }

    public static ByteArray replaceH26400000001WithNalSize(final ByteArray h264NalsAndStartcodes) {
        return CodecUtil.convertAnnexB(h264NalsAndStartcodes);
    }

    /**
     * Converts each parameter set to a byte[] first, because buildHevcConfig is called with arrays
     * here.
     */
    public static byte[] getH265CodecConfig(final ByteArray vidParamSet, final ByteArray seqParamSet, final ByteArray picParamSet) {
        return CodecUtil.buildHevcConfig(ByteArrays.toBytes(vidParamSet), ByteArrays.toBytes(seqParamSet), ByteArrays.toBytes(picParamSet));
    }

    public static ByteArray getH265Vps(final byte[] nals) {
        return CodecUtil.getVps(nals);
    }

    public static ByteArray getH265Vps(final ByteArray nals) {
        return CodecUtil.getVps(nals);
    }

    public static ByteArray getH265Sps(final byte[] nals) {
        return CodecUtil.getSps(nals);
    }

    public static ByteArray getH265Sps(final ByteArray nals) {
        return CodecUtil.getSps(nals);
    }

    public static ByteArray getH265Pps(final byte[] nals) {
        return CodecUtil.getPps(nals);
    }

    public static ByteArray getH265Pps(final ByteArray nals) {
        return CodecUtil.getPps(nals);
    }

    public static int getH265Info(final byte[] seqParamSet) {
        final int[] cropUnit = new int[4];
        return CodecUtil.parseHevcSpsSize(seqParamSet, cropUnit);
    }

    public static int getH265Info(final ByteArray seqParamSet) {
        final int[] cropUnit = new int[4];
        return getH265Info(seqParamSet, cropUnit);
    }

    public static int getH265Info(final ByteArray seqParamSet, final int[] cropUnit) {
        return CodecUtil.parseHevcSpsSize(seqParamSet, cropUnit);
    }

    public static ByteArray[] getH265Nals(final ByteArray nals) {
        return CodecUtil.splitNalUnits(nals);
    }

    public static ByteArray replaceH265NalSizeWith00000001(final ByteArray h265NalsAndVlc) {
        return CodecUtil.scanNalUnits(h265NalsAndVlc);
    }

    public static ByteArray replaceH26500000001WithNalSize(final ByteArray h265NalsAndStartcodes) {
        return CodecUtil.convertAnnexB(h265NalsAndStartcodes);
    }

    public static int getVp8Info(final byte[] seqParamSet) {
        return CodecUtil.getDimensions(seqParamSet);
    }

    public static int getVp8Info(final ByteArray seqParamSet) {
        return CodecUtil.getDimensionsFromBytes(seqParamSet);
    }

    public static int getVp9Info(final byte[] frameHeader) {
        return CodecUtil.getVp9Size(frameHeader);
    }

    public static int getVp9Info(final ByteArray frameHeader) {
        return CodecUtil.parseVp9Size(frameHeader);
    }

    /**
     * width << 16 | height from a codec's configuration (avcC, hvcC, a first frame or picture
     * header, a raw picture size, an AVI stream format or a MOV sample entry), or 0 for a codec
     * without a reader.
     */
    public static int getFrameSize(final int codec, final ByteArray config) {
        switch (codec) {
            // Input of at least 9 bytes whose first byte is 1 is read as an avcC record; any other
            // input is searched for an SPS. For example, bytes 6 and 7 holding 00 19 select a
            // 25-byte SPS starting at offset 8.
            case H264: {
                // An avcC record holds its first SPS after a 2-byte size at offset 6.
                final ByteArray sps = config.length > 8 && config.array[config.offset] == 1
                        ? new ByteArray(config.array, config.offset + 8, (config.array[config.offset + 6] & 0xFF) << 8 | (config.array[config.offset + 7] & 0xFF))
                        : getH264Sps(config);
                // A missing SPS gives 0, the same result as an unsupported codec.
                return sps == null ? 0 : getH264Info(sps);
            }
            case H265: {
                // Input longer than 22 bytes whose first byte is 1 is parsed as an hvcC record,
                // and the arrays stored under NAL unit type 33 (the HEVC SPS type) are taken.
                final byte[][] sps = config.length > 22 && config.array[config.offset] == 1
                        ? CodecUtil.parseHevcConfig(config).nalUnits.get(33) : null;
                // Only the first SPS in the record is used. A record without that entry, or input
                // that is not a record, falls back to scanning the bytes.
                final ByteArray nal = sps != null ? new ByteArray(sps[0]) : getH265Sps(config);
                return nal == null ? 0 : getH265Info(nal);
            }
            case H263_SORENSON: return getH263SorensonInfo(config);
            case VP8: return getVp8Info(config);
            case VP9: return getVp9Info(config);
            // AVI: the stream's BITMAPINFOHEADER, width at byte 4 and height at byte 8
            case MRLE:
            // & binds tighter than |, so only the height is masked to 16 bits, while the shift
            // keeps just the low 16 bits of the width. For example, 640 and 480 give 0x028001E0.
            case TSCC: return BinaryIo.readIntLE(config.array, config.offset + 4) << 16 | BinaryIo.readIntLE(config.array, config.offset + 8) & 0xFFFF;
            // MOV: the visual sample entry, width and height as 16-bit values at byte 24
            case QRLE: return BinaryIo.readIntBE(config.array, config.offset + 24);
            // Y4M: width and height as two big-endian 16-bit values
            case YCBCR: return config.length < 4 ? 0 : (config.array[config.offset] & 0xFF) << 24 | (config.array[config.offset + 1] & 0xFF) << 16
                    | (config.array[config.offset + 2] & 0xFF) << 8 | (config.array[config.offset + 3] & 0xFF);
            // Codecs without a reader, such as H261, MPEG4 and UNKNOWN, give 0, which unpacks to a
            // width and height of 0.
            default: return 0;
        }
    }

    /**
     * Private constructor, because the class holds only constants and static helpers.
     */
    private VideoCodec() {
    }
}
