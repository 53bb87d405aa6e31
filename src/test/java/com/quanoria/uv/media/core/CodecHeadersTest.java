/*
 * Feeds encoder-made codec headers to the helpers of VideoCodec, AudioCodec, ArrayOps and
 * CodedFrameInfo, and compares the results with known sizes, crops, channel counts, rates and byte
 * strings. Fixtures are hex strings parsed by hex, and built byte arrays are compared as hex text
 * through ByteArrays.toHex. Picture sizes come back packed as width<<16|height. The NAL tests
 * convert between start codes and 4-byte lengths in both directions, and pick single parameter
 * sets out of either form.
 */
package com.quanoria.uv.media.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.io.ByteArray;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import codec2.ArrayOps;
import codec2.ByteArrays;

/**
 * The codec-header helpers on bytes from ffmpeg/x264/x265 (176x100 pictures, so both SPS carry a
 * crop; AAC-LC 44100 Hz stereo).
 */
class CodecHeadersTest {

    /**
     * Every fixture below is written this way, so that it can be compared with ByteArrays.toHex
     * output.
     */
    static byte[] hex(final String s) {
        return HexFormat.of().parseHex(s);
    }

    /**
     * AVC_SPS is 25 bytes long and AVC_PPS is 5, the lengths that reappear as 00000019 and
     * 00000005 in nalStartCodesAndLengths.
     */
    static final byte[] AVC_SPS = hex("6764000bacd942cff9f011000003000100000300320f142996");
    static final byte[] AVC_PPS = hex("68ebecb22c");
    /** The avcC x264 wrote, with the High-profile trailer that buildAvcConfig leaves out. */
    static final byte[] AVCC = hex("0164000bffe10019" + "6764000bacd942cff9f011000003000100000300320f142996" + "01" + "0005" + "68ebecb22c" + "fdf8f800");
    /**
     * VPS, SPS and PPS are 24, 41 and 7 bytes long, which appear as 0018, 0029 and 0007 in the
     * hvcC arrays checked in configRecordsMatchTheEncoders.
     */
    static final byte[] HEVC_VPS = hex("40010c01ffff01600000030090000003000003001e959809");
    static final byte[] HEVC_SPS = hex("42010101600000030090000003000003001ea0162069f796566924caf0168080000003008000000c84");
    static final byte[] HEVC_PPS = hex("4401c172b46240");
    /** x265's hvcC header; it also stores an SEI array, so it counts 4 arrays where ours has 3. */
    static final String HVCC_HEAD = "0101600000009000000000001ef000fcfdf8f800000f";

    @Test
    void trackInfoFromCodecConfig() {
        // The H.264 size is read from the encoder's own avcC, trailer included. The H.265 size
        // comes from the record that getH265CodecConfig builds, because only the head of x265's
        // hvcC is kept here.
        assertEquals(new VideoTrackInfo(176, 100), ArrayOps.toVideoTrackInfo(VideoCodec.H264, AVCC));
        final byte[] hvcc = VideoCodec.getH265CodecConfig(new ByteArray(HEVC_VPS), new ByteArray(HEVC_SPS), new ByteArray(HEVC_PPS));
        assertEquals(new VideoTrackInfo(176, 100), ArrayOps.toVideoTrackInfo(VideoCodec.H265, hvcc));
        assertEquals(new AudioTrackInfo(44100, 2), ArrayOps.toAudioTrackInfo(AudioCodec.AAC, hex("121056e500")));
        // getInfo formats a packed width<<16|height value: 0x0280 is 640 and 0x01E0 is 480.
        assertEquals("640x480", VideoCodec.getInfo(0x028001E0));
    }

    @Test
    void pictureSizesFromFrameHeaders() {
        // First frames of libvpx / libvpx-vp9 encodes at 176x100, and a raw picture size.
        assertEquals(176 << 16 | 100, VideoCodec.getVp8Info(hex("3046009d012ab00064000007")));
        // 176<<16|100 is 0x00B00064. That is why the raw YCBCR config on the next line is the four
        // bytes 00 b0 00 64, read most significant byte first.
        assertEquals(176 << 16 | 100, VideoCodec.getVp9Info(new ByteArray(hex("82498342000af00636023824"))));
        assertEquals(new VideoTrackInfo(176, 100), ArrayOps.toVideoTrackInfo(VideoCodec.YCBCR, hex("00b00064")));
    }

    @Test
    void spsSizeAndCrop() {
        // The call fills this four-entry array; for both SPS only the last entry is non-zero.
        final int[] crop = new int[4];
        assertEquals(176 << 16 | 100, VideoCodec.getH264Info(AVC_SPS, crop));
        assertArrayEquals(new int[] {0, 0, 0, 12}, crop);
        final int[] hevcCrop = new int[4];
        assertEquals(176 << 16 | 100, VideoCodec.getH265Info(new ByteArray(HEVC_SPS), hevcCrop));
        assertArrayEquals(new int[] {0, 0, 0, 4}, hevcCrop);
    }

    @Test
    void configRecordsMatchTheEncoders() {
        final byte[] avcc = VideoCodec.getH264CodecConfig(new ByteArray(AVC_SPS), new ByteArray(AVC_PPS));
        // copyOf drops the last four bytes, the trailer, so the record built here ends right after
        // the PPS.
        assertArrayEquals(java.util.Arrays.copyOf(AVCC, AVCC.length - 4), avcc);
        final byte[] hvcc = VideoCodec.getH265CodecConfig(new ByteArray(HEVC_VPS), new ByteArray(HEVC_SPS), new ByteArray(HEVC_PPS));
        // HVCC_HEAD is 22 bytes, and the "03" after it counts the three arrays. Each array header
        // ends with the NAL's byte length: 0x18 = 24, 0x29 = 41, 0x07 = 7.
        assertEquals(HVCC_HEAD + "03"
                + "a000010018" + ByteArrays.toHex(HEVC_VPS)
                + "a100010029" + ByteArrays.toHex(HEVC_SPS)
                + "a200010007" + ByteArrays.toHex(HEVC_PPS), ByteArrays.toHex(hvcc));
    }

    @Test
    void nalStartCodesAndLengths() {
        // SPS behind a 4-byte start code, PPS behind a 3-byte one with a trailing zero byte.
        final byte[] annexB = hex("00000001" + "6764000bacd942cff9f011000003000100000300320f142996" + "000001" + "68ebecb22c" + "00");
        // Each start code, 3 or 4 bytes, becomes a 4-byte length. The trailing zero byte after the
        // PPS is not counted, so the PPS length stays 5.
        final ByteArray lengths = VideoCodec.replaceH26400000001WithNalSize(new ByteArray(annexB));
        assertEquals("00000019" + ByteArrays.toHex(AVC_SPS) + "00000005" + ByteArrays.toHex(AVC_PPS), ByteArrays.toHex(lengths));
        // The reverse conversion always writes 4-byte start codes, so the 3-byte code that stood
        // before the PPS comes back as 00000001.
        assertEquals("00000001" + ByteArrays.toHex(AVC_SPS) + "00000001" + ByteArrays.toHex(AVC_PPS),
                ByteArrays.toHex(VideoCodec.replaceH264NalSizeWith00000001(lengths)));
        assertEquals(2, VideoCodec.getH264Nals(lengths).length);
        // getH264Pps accepts Annex B bytes and getH264Sps accepts length-prefixed bytes; both
        // return the NAL without its prefix.
        assertEquals(new ByteArray(AVC_PPS), VideoCodec.getH264Pps(annexB));
        assertEquals(new ByteArray(AVC_SPS), VideoCodec.getH264Sps(lengths));
        // A 300-byte IDR slice: its size 00 00 01 2c must not be taken for a start code.
        final byte[] idr = new byte[304];
        // Bytes 0..3 read 00 00 01 2c, which is 300 most significant byte first. They are followed
        // by 300 payload bytes that start with 0x65, for 304 in all.
        idr[2] = 1;
        idr[3] = 44;
        idr[4] = 0x65;
        // Filling with 0x11 keeps further zero runs out of the payload, so the prefix is the only
        // candidate start code.
        java.util.Arrays.fill(idr, 5, 304, (byte) 0x11);
        assertEquals(1, VideoCodec.getH264Nals(new ByteArray(idr)).length);
        // The 4-byte length is swapped for a 4-byte start code, so the total stays 304.
        final ByteArray idrAnnexB = VideoCodec.replaceH264NalSizeWith00000001(new ByteArray(idr));
        assertEquals("0000000165", ByteArrays.toHex(new ByteArray(idrAnnexB.array, 0, 5)));
        assertEquals(304, idrAnnexB.length);
        // Three NALs, each behind a 4-byte start code. getH265Pps takes the ByteArray, and
        // getH265Vps takes its backing array.
        final ByteArray hevcNals = new ByteArray(hex("00000001" + ByteArrays.toHex(HEVC_VPS) + "00000001" + ByteArrays.toHex(HEVC_SPS) + "00000001" + ByteArrays.toHex(HEVC_PPS)));
        assertEquals(new ByteArray(HEVC_PPS), VideoCodec.getH265Pps(hevcNals));
        assertEquals(new ByteArray(HEVC_VPS), VideoCodec.getH265Vps(hevcNals.array));
    }

    @Test
    void audioHeaders() {
        // getInfo prints channels, then "x", then the sample rate.
        assertEquals("6x48000", AudioCodec.getInfo(AudioCodec.getAc3Info(hex("0b77b50b1e40ebf8403e"))));
        assertEquals("1x22050", AudioCodec.getInfo(AudioCodec.getMp3Info(hex("fff340c4"))));
        assertEquals("1x32000", AudioCodec.getInfo(AudioCodec.getMp4aInfo(hex("fff15440353ffc"))));
    }

    @Test
    void codedFrameInfoPacking() {
        // The size 0x1234567 comes back as 0x234567, so only its low 24 bits are kept, while the
        // timestamp 0x7654321 comes back whole.
        final long info = CodedFrameInfo.getVideoFrameInfo(1, 0x1234567, 0x7654321L);
        assertEquals(1, CodedFrameInfo.getVideoFrameType(info));
        assertEquals(0x234567, CodedFrameInfo.getVideoFrameSize(info));
        assertEquals(0x7654321, CodedFrameInfo.getVideoFrameTimestamp(info));
        // a timestamp that needs all 48 bits of its field
        final long audio = CodedFrameInfo.getAudioFrameInfo(417, 0x9876_5432_1000L);
        // An audio entry packs only a size and a timestamp, with no frame type.
        assertEquals(417, CodedFrameInfo.getAudioFrameSize(audio));
        assertEquals(0x9876_5432_1000L, CodedFrameInfo.getAudioFrameTimestamp(audio));
    }
}
