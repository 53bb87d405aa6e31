package codec2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;
import com.quanoria.uv.media.sdk.MediaSdkFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/**
 * MPEG-2, H.263, Sorenson Spark and MPEG-4 Part 2 through the SDK's video decoders, against
 * ffmpeg's decode of the same clips (testsrc, 4 frames, GOP 5, no B-frames), made with:
 * <pre>
 * S="-f lavfi -i testsrc=size=64x48:rate=10:duration=0.4"
 * ffmpeg $S -c:v flv -g 5 flv1.flv              (packets concatenated: flv1.bin)
 * ffmpeg -f lavfi -i testsrc=size=128x96:rate=10:duration=0.4 -c:v h263 -g 5 -f h263 h263.h263
 * ffmpeg $S -c:v mpeg2video -g 5 -bf 0 -f mpeg2video mpeg2.m2v
 * ffmpeg $S -c:v mpeg4 -g 5 -bf 0 -threads 1 -f m4v mpeg4.m4v
 * (mpeg4-packets: testsrc2=size=176x144:rate=10:duration=0.5,scroll=h=0.05:v=0.03 with
 *  -c:v mpeg4 -g 10 -bf 0 -threads 4 -q:v 31 -f m4v;
 *  mpeg2-vlc1-nonlinear: $S at duration 0.2 with -intra_vlc 1 -non_linear_quant 1 -qmax 28;
 *  h263-gob: 128x96 at duration 0.2 with -ps 200;
 *  mpeg2-slice-end: packets 36 to 40 of testsrc2=size=352x288:rate=25:duration=2,scroll=h=0.01:v=0.005
 *  with -c:v mpeg2video -bf 0, and frame 40's 32x16 corner at (320, 272) of ffmpeg's decode;
 *  *-120x90: two frames of 120x90 8x8 blocks of flat colour, color=size=120x90:rate=10,format=yuv420p,
 *  geq=lum=16+mod(37*floor(X/8)+11*floor(Y/8)\,220):cb=64+mod(23*floor(X/8)+41*floor(Y/8)\,128):
 *  cr=64+mod(13*floor(X/8)+29*floor(Y/8)\,128), with -c:v libvpx -b:v 50k (ivf), -c:v mpeg2video,
 *  flv1 or mpeg4 with -q:v 2 -bf 0; VP8 and FLV1 packets concatenated; every decode, ffmpeg's
 *  with -skip_loop_filter all for VP8, is blocks-120x90;
 *  mpeg2-422: one 64x32 picture of testsrc,format=yuv422p,geq=lum='lum(X,Y)*0.7+gt(X,31)*70*mod(Y,2)':
 *  cb='cb(X,Y)':cr='cr(X,Y)' with -c:v mpeg2video -g 1 -flags +ildct (field DCT in the right half),
 *  reference -pix_fmt yuv422p; mpeg4-matrix: $S's first frame with -c:v mpeg4 -mpeg_quant 1
 *  -threads 1 -intra_matrix 8,17,18,19,21,23,25,27,17,18,19,21,23,25,27,28,20,21,22,23,24,26,28,30,
 *  21,22,23,24,26,28,30,32,22,23,24,26,28,30,32,35,23,24,26,28,30,32,35,38,25,26,28,30,32,35,38,41,
 *  27,28,30,32,35,38,41,45 (the default matrix, loaded in the VOL);
 *  mpeg2-intra-slice: mpeg2.m2v's first picture with 1 1 0000000 (intra_slice_flag, intra_slice,
 *  reserved_bits) put after each slice's quantiser_scale_code and the slice padded with zero bits
 *  to a byte; ffmpeg decodes it as mpeg2.m2v's first frame)
 * ffmpeg -idct simple -i CLIP -f rawvideo -pix_fmt yuv420p - | gzip -9   (mpeg4: first frame only)
 * ffmpeg -f lavfi -i testsrc=size=60x44:rate=10:duration=0.2 -c:v libtheora theora444.ogg
 * ffmpeg -i theora444.ogg -f rawvideo -pix_fmt rgb24 - | gzip -9n > theora444.rgb.gz
 * </pre>
 * The SDK paints its moving watermark into each frame, so pixels under it are not compared. The
 * reference planes go through the decoders' own YUV to RGB step (MpegCodec.FrameSink).
 */
public class MpegVideoDecodersTest {

    private static final double MIN_PSNR = 40;

    @Test
    public void sorensonSparkMatchesFfmpeg() throws IOException {
        List<int[]> frames = decode(21720759, "flv1.bin", 1816, 347, 265, 260);
        assertMatches(frames, reference("flv1.yuv.gz", 64, 48), 64, 48);
    }

    @Test
    public void h263MatchesFfmpeg() throws IOException {
        List<int[]> frames = decode(18837175, "h263.h263", 2916, 795, 572, 537);
        assertMatches(frames, reference("h263.yuv.gz", 128, 96), 128, 96);
    }

    @Test
    public void mpeg2MatchesFfmpeg() throws IOException {
        List<int[]> frames = decode(18837174, "mpeg2.m2v", 1469, 614, 325, 291);
        assertMatches(frames, reference("mpeg2.yuv.gz", 64, 48), 64, 48);
    }

    // The decoder reconstructs I-VOPs only: each P-VOP repeats the picture before it.
    @Test
    public void mpeg4IntraMatchesFfmpegAndPredictedRepeats() throws IOException {
        List<int[]> frames = decode(19984824, "mpeg4.m4v", 1534, 327, 250, 235);
        assertEquals(4, frames.size());
        assertMatches(frames.subList(0, 1), reference("mpeg4.yuv.gz", 64, 48), 64, 48);
        for (int k = 1; k < frames.size(); k++) {
            assertRepeats(frames.get(0), frames.get(k), k, 64, 48);
        }
    }

    // Video packets (resync markers) in P-VOPs whose vop_fcode_forward is above 1: each P-VOP still gives
    // its frame, a repeat of the last I-VOP.
    @Test
    public void mpeg4PredictedVopsInVideoPackets() throws IOException {
        List<int[]> frames = decode(19984824, "mpeg4-packets.m4v", 1302, 726, 650, 625, 711);
        for (int k = 1; k < frames.size(); k++) {
            assertRepeats(frames.get(0), frames.get(k), k, 176, 144);
        }
    }

    // The last two macroblocks of a picture, coded in the packet's last three bytes (a 352x288
    // GOP cut from a longer ffmpeg clip; the reference is ffmpeg's decode of that corner).
    @Test
    public void mpeg2SliceEndingInThePacketsLastBytes() throws IOException {
        List<int[]> frames = decode(18837174, "mpeg2-slice-end.m2v", 5635, 1550, 1833, 1124, 1398);
        byte[] yuv = resource("mpeg2-slice-end.yuv");
        List<int[]> corner = convert(yuv, 32, 16);
        int[] frame = frames.get(4);
        int[] cut = new int[32 * 16];
        for (int y = 0; y < 16; y++) {
            System.arraycopy(frame, (272 + y) * 352 + 320, cut, y * 32, 32);
        }
        // (frame 4's watermark covers rows 4 to 25 only)
        double psnr = psnr(cut, corner.get(0), 0, 32, 16);
        assertTrue(psnr >= MIN_PSNR, "PSNR " + psnr);
    }

    // A picture size that is not whole macroblocks: frames of the coded picture size, intra and predicted.
    @Test
    public void picturesOfPartMacroblocksComeOutAtTheirSize() throws IOException {
        List<int[]> ref = reference("blocks-120x90.yuv.gz", 120, 90);
        assertMatches(decode(22347528, "vp8-120x90.bin", 460, 19), ref, 120, 90);
        assertMatches(decode(18837174, "mpeg2-120x90.m2v", 519, 60), ref, 120, 90);
        assertMatches(decode(21720759, "flv1-120x90.bin", 326, 14), ref, 120, 90);
        assertMatches(decode(19984824, "mpeg4-120x90.m4v", 439, 29), ref, 120, 90);
    }

    // Table B-15 for intra blocks (intra_vlc_format 1) and the non-linear quantiser_scale.
    @Test
    public void mpeg2IntraVlcFormatAndNonLinearQuantiser() throws IOException {
        List<int[]> frames = decode(18837174, "mpeg2-vlc1-nonlinear.m2v", 1779, 784);
        assertMatches(frames, reference("mpeg2-vlc1-nonlinear.yuv.gz", 64, 48), 64, 48);
    }

    // ffmpeg -ps 200: GOB headers (GQUANT, predictors above unavailable) before most rows.
    @Test
    public void h263GobHeaders() throws IOException {
        List<int[]> frames = decode(18837175, "h263-gob.h263", 2937, 803);
        assertMatches(frames, reference("h263-gob.yuv.gz", 128, 96), 128, 96);
    }

    // 4:2:2 intra macroblocks with frame and field DCT: the decoder's planes against ffmpeg's
    // (the frame converter takes 4:2:0 only).
    @Test
    public void mpeg2Chroma422MatchesFfmpeg() throws Exception {
        List<byte[][]> frames = new ArrayList<>();
        new MpegVideoDecoder(null).decode(0L, new ByteArray(resource("mpeg2-422.m2v")), new MediaSink.Listener() {
            @Override
            public void onFrames(Object tag, int width, int height, byte[][] planes) {
                frames.add(new byte[][] {planes[0].clone(), planes[1].clone(), planes[2].clone()});
            }
        });
        assertEquals(1, frames.size());
        byte[] ref;
        try (InputStream in = new GZIPInputStream(MpegVideoDecodersTest.class.getResourceAsStream("/video/mpeg2-422.yuv.gz"))) {
            ref = in.readAllBytes();
        }
        for (int p = 0, off = 0; p < 3; off += frames.get(0)[p++].length) {
            byte[] plane = frames.get(0)[p];
            assertEquals(p == 0 ? 64 * 32 : 32 * 32, plane.length);
            double sum = 0;
            for (int i = 0; i < plane.length; i++) {
                int d = (plane[i] & 255) - (ref[off + i] & 255);
                sum += d * d;
            }
            double psnr = sum == 0 ? 99 : 10 * Math.log10(255.0 * 255.0 * plane.length / sum);
            assertTrue(psnr >= MIN_PSNR, "plane " + p + ": PSNR " + psnr);
        }
    }

    // A VOL that loads its intra quantiser matrix (64 values) before the fields that follow it.
    @Test
    public void mpeg4LoadedQuantMatrix() throws IOException {
        List<int[]> frames = decode(19984824, "mpeg4-matrix.m4v", 1427);
        assertMatches(frames, reference("mpeg4-matrix.yuv.gz", 64, 48), 64, 48);
    }

    // Slice headers with intra_slice_flag, intra_slice and the seven reserved bits.
    @Test
    public void mpeg2IntraSliceFlag() throws IOException {
        List<int[]> frames = decode(18837174, "mpeg2-intra-slice.m2v", 1475);
        assertMatches(frames, reference("mpeg2.yuv.gz", 64, 48).subList(0, 1), 64, 48);
    }

    // Theora from the Ogg reader, its three header packets as config: 4:4:4 frames cropped to the
    // 60x44 picture of the 64x48 coded frames, against ffmpeg's rgb24 decode.
    @Test
    public void theoraFromOggMatchesFfmpeg() throws IOException {
        IMediaFileReader reader = MediaSdkFactory.getMediaSdk().getMediaContainerSdk().openFileReader(new File("src/test/resources/video/theora444.ogg"));
        MediaTrackInfo track = reader.getTracksInfo()[0];
        List<ByteArray> packets = new ArrayList<>();
        for (Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0); it.hasNext(); ) {
            packets.add(reader.readTrackSample(it.next(), new byte[1 << 16], 0));
        }
        reader.close();
        List<int[]> ref = new ArrayList<>();
        try (InputStream in = new GZIPInputStream(MpegVideoDecodersTest.class.getResourceAsStream("/video/theora444.rgb.gz"))) {
            byte[] rgb = in.readAllBytes();
            for (int off = 0; off < rgb.length; ) {
                int[] frame = new int[60 * 44];
                for (int i = 0; i < frame.length; i++, off += 3) {
                    frame[i] = (rgb[off] & 255) << 16 | (rgb[off + 1] & 255) << 8 | (rgb[off + 2] & 255);
                }
                ref.add(frame);
            }
        }
        assertMatches(decode(track.codec, track.codecConfig, packets), ref, 60, 44);
    }

    // A packet whose last code ends on its last byte.
    @Test
    public void bitReaderReadsZerosPastTheEnd() {
        bitstream.BitReader r = BitReader.forArray(new ByteArray(new byte[]{(byte) 0xA5, 0x0F}, 0, 1));
        assertEquals(0xA5, r.readBits(8));
        assertEquals(0, r.peekBits(16));
        assertEquals(0, r.readBits(3));
    }

    private static List<int[]> decode(int kind, String clip, int... sizes) throws IOException {
        byte[] data = resource(clip);
        List<ByteArray> packets = new ArrayList<>();
        int offset = 0;
        for (int size : sizes) {
            packets.add(new ByteArray(data, offset, size));
            offset += size;
        }
        return decode(kind, null, packets);
    }

    private static List<int[]> decode(int kind, byte[] config, List<ByteArray> packets) {
        IMediaCodecSdk sdk = MediaSdkFactory.getMediaSdk().getMediaCodecSdk();
        IVideoDecoder decoder = sdk.createVideoDecoder(kind, config, null);
        List<int[]> frames = new ArrayList<>();
        List<Object> tags = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();
        IVideoDecoder.ICallback callback = new IVideoDecoder.CallbackAdapter() {
            @Override
            public void onDecodedFrame(VideoFrame frame) {
                frames.add(frame.rgb.clone());
                tags.add(frame.tag);
            }

            @Override
            public void onException(Object tag, Exception e) {
                errors.add(e);
            }
        };
        for (int i = 0; i < packets.size(); i++) {
            decoder.decodeFrame((long) i, packets.get(i), callback);
        }
        assertEquals(List.of(), errors);
        // one frame per packet, carrying that packet's tag
        List<Object> expected = new ArrayList<>();
        for (int i = 0; i < packets.size(); i++) {
            expected.add((long) i);
        }
        assertEquals(expected, tags);
        return frames;
    }

    // Reference YUV 4:2:0 frames as the decoders' FrameSink turns them into pixels.
    private static List<int[]> reference(String name, int width, int height) throws IOException {
        try (InputStream in = new GZIPInputStream(MpegVideoDecodersTest.class.getResourceAsStream("/video/" + name))) {
            return convert(in.readAllBytes(), width, height);
        }
    }

    private static List<int[]> convert(byte[] yuv, int width, int height) {
        List<int[]> frames = new ArrayList<>();
        MpegCodec codec = new VideoDecoder();
        MpegCodec.FrameSink sink = codec.new FrameSink(new MediaSink.Listener() {
            @Override
            public void onData(VideoFrame3 frame) {
                frames.add(frame.pixels.clone());
            }
        });
        int luma = width * height;
        for (int off = 0; off + luma * 3 / 2 <= yuv.length; off += luma * 3 / 2) {
            byte[][] planes = new byte[3][];
            planes[0] = java.util.Arrays.copyOfRange(yuv, off, off + luma);
            planes[1] = java.util.Arrays.copyOfRange(yuv, off + luma, off + luma + luma / 4);
            planes[2] = java.util.Arrays.copyOfRange(yuv, off + luma + luma / 4, off + luma * 3 / 2);
            sink.onFrames(null, width, height, planes);
        }
        return frames;
    }

    private static void assertRepeats(int[] first, int[] frame, int k, int width, int height) {
        for (int i = 0; i < frame.length; i++) {
            if (!underWatermark(k, i, width, height)) {
                assertEquals(first[i], frame[i], "frame " + k + " pixel " + i);
            }
        }
    }

    private static void assertMatches(List<int[]> frames, List<int[]> ref, int width, int height) {
        assertEquals(ref.size(), frames.size());
        for (int k = 0; k < ref.size(); k++) {
            assertEquals(width * height, frames.get(k).length);
            double psnr = psnr(frames.get(k), ref.get(k), k, width, height);
            assertTrue(psnr >= MIN_PSNR, "frame " + k + ": PSNR " + psnr);
        }
    }

    // Over R, G and B, outside the watermark of the k-th frame.
    private static double psnr(int[] frame, int[] ref, int k, int width, int height) {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < frame.length; i++) {
            if (underWatermark(k, i, width, height)) {
                continue;
            }
            for (int shift = 0; shift < 24; shift += 8) {
                int d = ((frame[i] >> shift) & 255) - ((ref[i] >> shift) & 255);
                sum += d * d;
                count++;
            }
        }
        assertTrue(count > frame.length, "too little left outside the watermark");
        return sum == 0 ? 99 : 10 * Math.log10(255.0 * 255.0 * count / sum);
    }

    // The SDK's bar: 22 rows from (k mod width - 16, k mod height), 224 pixels wide, row-major.
    private static boolean underWatermark(int k, int index, int width, int height) {
        int x = k % width;
        int y = k % height;
        int start = y * width + x - 16;
        return start >= 0 && index >= start && index < (y + 21) * width + x + 208;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = MpegVideoDecodersTest.class.getResourceAsStream("/video/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
