package com.quanoria.uv.media.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.VideoCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import codec2.ArrayOps;
import codec2.FrameContext;
import codec2.FrameHeader;
import codec2.LevelParams;
import codec2.MediaSink;

/**
 * The -codec tool. Fixtures (values checked against ffprobe and ffmpeg -bsf:v trace_headers):
 * <pre>
 * ffmpeg -f lavfi -i testsrc2=size=176x100:rate=25 -f lavfi -i sine=frequency=440:sample_rate=44100 \
 *   -pix_fmt yuv420p -frames:v 3 -t 0.12 -c:v libx264 -profile:v high -b:v 50k -c:a aac -ac 2 -b:a 32k avc_aac.mp4
 * ffmpeg -f lavfi -i testsrc2=size=176x100:rate=25 -pix_fmt yuv420p -frames:v 2 -c:v libx265 \
 *   -x265-params "log-level=error:deblock=-1,2:info=0" -b:v 30k hevc.mkv
 * ffmpeg -f lavfi -i testsrc=size=120x90:rate=10:duration=0.1 -c:v flv1 -q:v 31 -fflags +bitexact flv1.flv
 * </pre>
 * The AVI and MPEG-2 cases reuse the container fixtures.
 */
class MediaCodecToolTest {

    static String codec(final String name) throws Exception {
        final File file = new File(MediaCodecToolTest.class.getResource("/" + name).toURI());
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            MediaSdk.main(new String[] {"-codec", file.getPath()});
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    static void assertLines(final String out, final String... lines) {
        for (final String line : lines) {
            assertTrue(out.contains("\n" + line + "\n"), () -> "no line \"" + line + "\" in\n" + out);
        }
    }

    @Test
    void codecOnMp4WithH264AndAac() throws Exception {
        final String out = codec("tools/avc_aac.mp4");
        assertLines(out,
                "VideoTrackInfo [width=176,height=100]",
                "SequenceParameterSet",
                "    profile_idc=100",
                "    level_idc=11",
                "    log2_max_pic_order_cnt_lsb_minus4=2",
                "    num_ref_frames=4",
                "    pic_width_in_mbs_minus1=10",
                "    pic_height_in_map_units_minus1=6",
                "    frame_crop_offset=[left=0,right=0,top=0,bottom=6]",
                "    vui_parameters=[aspect_ratio_info_present_flag=1,aspect_ratio_idc=1,overscan_info_present_flag=0,"
                        + "nal_hrd_parameters_present_flag=0,vcl_hrd_parameters_present_flag=0,pic_struct_present_flag=0]",
                "PictureParameterSet",
                "    entropy_coding_mode_flag=1",
                "    num_ref_idx_l0_active_minus1=2",
                "    weighted_bipred_idc=2",
                "    chroma_qp_index_offset=-2",
                "    transform_8x8_mode_flag=1",
                "    second_chroma_qp_index_offset=-2",
                "AudioTrackInfo [rate=44100,channels=2]");
    }

    @Test
    void codecOnMatroskaWithH265() throws Exception {
        final String out = codec("tools/hevc.mkv");
        assertLines(out,
                "VideoTrackInfo [width=176,height=100]",
                "VideoParameterSet",
                "    vps_temporal_id_nesting_flag=1",
                "SequenceParameterSet",
                "    pic_width_in_luma_samples=176",
                "    pic_height_in_luma_samples=104",
                "    conf_win_bottom_offset=2",
                "    log2_max_pic_order_cnt_lsb_minus4=4",
                "    log2_diff_max_min_luma_coding_block_size=3",
                "    sample_adaptive_offset_enabled_flag=1",
                "    sps_temporal_mvp_enabled_flag=1",
                "    strong_intra_smoothing_enabled_flag=1",
                "PictureParameterSet",
                "    sign_data_hiding_enabled_flag=1",
                "    diff_cu_qp_delta_depth=1",
                "    entropy_coding_sync_enabled_flag=1",
                "    pps_loop_filter_across_slices_enabled_flag=1",
                "    deblocking_filter_control_present_flag=1",
                "    pps_beta_offset_div2=2",
                "    pps_tc_offset_div2=-1");
    }

    /** Sorenson Spark in FLV at a size of its own (8-bit fields): ffprobe reads 120x90. */
    @Test
    void codecOnFlvWithSorensonSpark() throws Exception {
        assertLines(codec("tools/flv1.flv"), "VideoTrackInfo [width=120,height=90]");
    }

    /**
     * H.264 in AVI has no configuration (its parameter sets are in the stream): none print, and the
     * MP3 track after it does (ffprobe: h264, then mp3).
     */
    @Test
    void codecOnAviWithH264AndNoConfig() throws Exception {
        final String out = codec("containers/avi_h264.avi");
        assertFalse(out.contains("ParameterSet"), out);
        assertTrue(out.contains("\nMediaTrackInfo [id=1,type=audio,codec=MP3,"), out);
    }

    /** MPEG-2 video is not sized from a configuration: no summary line rather than 0x0. */
    @Test
    void codecOnMpeg2WithoutSize() throws Exception {
        final String out = codec("containers/es.m2v");
        assertTrue(out.contains("\nMediaTrackInfo [id=0,type=video,codec=H262,"), out);
        assertFalse(out.contains("VideoTrackInfo"), out);
    }

    /**
     * High 4:4:4 (x264 with a cqmfile): the PPS sends 8x8 lists 0, 3, 6, 7, 8 and 9, so the Cb
     * lists 8 and 9 must be read before second_chroma_qp_index_offset.
     */
    @Test
    void avc444PictureScalingLists() {
        final byte[] sps = HexFormat.of().parseHex("67f4000a919b288f6022000003000200000300641e244b2c");
        final byte[] pps = HexFormat.of().parseHex("68ebe3c44e105597ad4a420ab2f5a9484156baf5f5f8dfebf5f5ebad46c24ab5d7afafc6ff5fafaf5d6a"
                + "361844298a8e4214a62984908721cc5314a62a21c87210e8a6298a531c8439114a6298e43a314a450e2214c547210a5314c2484390e6"
                + "298a531510e43908745314c5298e421c88a5314c721d18a5220440");
        final FrameContext ctx = new FrameContext();
        ArrayOps.parseAvcConfig(new ByteArray(VideoCodec.getH264CodecConfig(new ByteArray(sps), new ByteArray(pps))), ctx,
                new MediaSink.Listener() {
                    @Override
                    public void onChunk(final FrameHeader header) {
                        ctx.setTable(header);
                    }

                    @Override
                    public void onPacket(final LevelParams params) {
                        ctx.setParams(params);
                    }
                });
        assertEquals(3, ctx.getTable(0).chromaFormat);
        final LevelParams params = ctx.getParams(0);
        assertEquals(4, params.offsetT);
        assertEquals(4, params.last);
        assertEquals(1, params.reserved);
        // The Cb intra 8x8 list holds 20 + i % 5 for i < 64; the Cr lists fall back to the Cb ones.
        final int[] cb = params.extra.secondary[2].clone();
        Arrays.sort(cb);
        final int[] expected = new int[64];
        for (int i = 0; i < 64; i++) {
            expected[i] = 20 + i % 5;
        }
        Arrays.sort(expected);
        assertArrayEquals(expected, cb);
        assertArrayEquals(params.extra.secondary[2], params.extra.secondary[4]);
    }
}
