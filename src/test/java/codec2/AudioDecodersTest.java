package codec2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.sdk.MediaCodecTool;
import com.quanoria.uv.media.sdk.MediaSdkFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The in-tree audio decoders through the SDK's createAudioDecoder, each on a tiny clip, compared
 * with ffmpeg's decode of the same clip (s16le or f32le, committed beside it).
 */
public class AudioDecodersTest {

    private static final int AAC = 3210752;
    private static final int AC3 = 11712;
    private static final int PCM = 3941120;
    private static final int PCMA = 3941121;
    private static final int PCMU = 3941140;
    private static final int VORBIS = 4780312;

    /** Decodes the packets and returns the output planes, one list of samples per channel. */
    private static float[][] decode(final int kind, final byte[] config, final int rate, final int channels,
            final List<byte[]> packets) throws Exception {
        final IAudioDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk()
                .createAudioDecoder(kind, config, new AudioTrackInfo(rate, channels));
        assertEquals(kind, decoder.id());
        final List<AudioFrame> frames = new ArrayList<>();
        final IAudioDecoder.ICallback callback = new IAudioDecoder.ICallback() {
            public void onDecodedFrame(final AudioFrame frame) {
                frames.add(frame);
            }

            public void onException(final Object tag, final Exception e) {
                fail(e);
            }
        };
        // Each frame's planes are copied out at once: a decoder may reuse its buffers.
        final List<float[][]> copies = new ArrayList<>();
        for (final byte[] packet : packets) {
            decoder.decodeFrame("t", new ByteArray(packet), callback);
            for (final AudioFrame frame : frames) {
                final float[][] planes = new float[frame.pcm.length][];
                for (int c = 0; c < planes.length; c++) {
                    final FloatArray p = frame.pcm[c];
                    planes[c] = Arrays.copyOfRange(p.array, p.offset, p.offset + p.length);
                }
                copies.add(planes);
            }
            frames.clear();
        }
        int total = 0;
        for (final float[][] planes : copies) {
            assertEquals(channels, planes.length);
            total += planes[0].length;
        }
        final float[][] out = new float[channels][total];
        int pos = 0;
        for (final float[][] planes : copies) {
            for (int c = 0; c < channels; c++) {
                System.arraycopy(planes[c], 0, out[c], pos, planes[c].length);
            }
            pos += planes[0].length;
        }
        return out;
    }

    private static byte[] resource(final String name) throws IOException {
        try (InputStream in = AudioDecodersTest.class.getResourceAsStream("/audio/" + name)) {
            return in.readAllBytes();
        }
    }

    private static short[] samples(final String name) throws IOException {
        final ShortBuffer b = ByteBuffer.wrap(resource(name)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        final short[] s = new short[b.remaining()];
        b.get(s);
        return s;
    }

    private static float[] floatSamples(final String name) throws IOException {
        final java.nio.FloatBuffer b = ByteBuffer.wrap(resource(name)).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        final float[] s = new float[b.remaining()];
        b.get(s);
        return s;
    }

    private static void assertSnr(final float[][] out, final short[] reference, final double bound) {
        final float[] scaled = new float[reference.length];
        for (int i = 0; i < scaled.length; i++) {
            scaled[i] = reference[i] / 32768.0f;
        }
        assertSnr(out, scaled, bound);
    }

    /** The signal-to-noise ratio in dB of each channel against the interleaved reference. */
    private static void assertSnr(final float[][] out, final float[] reference, final double bound) {
        final int channels = out.length;
        assertTrue(out[0].length >= reference.length / channels, "sample count " + out[0].length);
        for (int c = 0; c < channels; c++) {
            double signal = 0;
            double noise = 0;
            for (int i = 0; i < reference.length / channels; i++) {
                final double r = reference[i * channels + c];
                signal += r * r;
                noise += (r - out[c][i]) * (r - out[c][i]);
            }
            final double snr = 10 * Math.log10(signal / noise);
            assertTrue(snr > bound, "channel " + c + ": " + snr + " dB");
        }
    }

    /** Splits an ADTS stream into frames, with or without their 7-byte headers. */
    private static List<byte[]> adtsFrames(final byte[] data, final boolean withHeader) {
        final List<byte[]> frames = new ArrayList<>();
        for (int p = 0; p + 7 <= data.length; ) {
            final int length = (data[p + 3] & 3) << 11 | (data[p + 4] & 0xFF) << 3 | (data[p + 5] & 0xFF) >> 5;
            frames.add(Arrays.copyOfRange(data, withHeader ? p : p + 7, p + length));
            p += length;
        }
        return frames;
    }

    /** The packets of a single-stream Ogg file. */
    private static List<byte[]> oggPackets(final byte[] data) {
        final List<byte[]> packets = new ArrayList<>();
        final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        for (int p = 0; p < data.length; ) {
            final int segments = data[p + 26] & 0xFF;
            int body = p + 27 + segments;
            for (int i = 0; i < segments; i++) {
                final int lace = data[p + 27 + i] & 0xFF;
                packet.write(data, body, lace);
                body += lace;
                if (lace < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            p = body;
        }
        return packets;
    }

    @Test
    public void g711DecodesEveryCodeAsFfmpeg() throws Exception {
        final byte[] codes = resource("g711-codes.bin");
        final int[] kinds = {PCMA, PCMU};
        final String[] references = {"g711-codes.alaw.s16", "g711-codes.mulaw.s16"};
        for (int k = 0; k < kinds.length; k++) {
            final float[][] out = decode(kinds[k], null, 8000, 1, List.of(codes));
            final short[] reference = samples(references[k]);
            assertEquals(reference.length, out[0].length);
            for (int i = 0; i < reference.length; i++) {
                assertEquals(reference[i], out[0][i] * 32768.0f, "code " + i);
            }
        }
    }

    @Test
    public void pcmFromAviMatchesFfmpeg() throws Exception {
        // ffmpeg -c:a pcm_s16le at 8000 Hz stereo (0.05 s, JUNK chunks dropped), and its -f s16le
        // decode: the rate and channels come from the WAVEFORMATEX that the AVI reader hands on as
        // the track's config.
        final IMediaFileReader reader = MediaSdkFactory.getMediaSdk().getMediaContainerSdk().openFileReader(new ByteArray(resource("pcm_stereo.avi")));
        final MediaTrackInfo track = reader.getTracksInfo()[0];
        final AudioTrackInfo info = MediaCodecTool.getAudioTrackInfo(track.codec, track.codecConfig);
        assertEquals(8000, info.rate);
        assertEquals(2, info.channels);
        final List<byte[]> packets = new ArrayList<>();
        for (final Iterator<ITrackSample> it = reader.getTrackSamples(track, 0); it.hasNext(); ) {
            packets.add(ByteArrays.toBytes(reader.readTrackSample(it.next(), new byte[0], 0)));
        }
        final float[][] out = decode(PCM, track.codecConfig, info.rate, info.channels, packets);
        final short[] reference = samples("pcm_stereo.s16");
        assertEquals(reference.length / 2, out[0].length);
        for (int i = 0; i < reference.length; i++) {
            assertEquals(reference[i], out[i % 2][i / 2] * 32768.0f, "sample " + i);
        }
    }

    @Test
    public void aacAdtsAndRawFramesMatchFfmpeg() throws Exception {
        // Short windows with TNS filters in later windows; ffmpeg's float decode as reference.
        final byte[] stream = resource("aac-stereo.aac");
        final float[] reference = floatSamples("aac-stereo.f32");
        assertSnr(decode(AAC, null, 22050, 2, adtsFrames(stream, true)), reference, 100);
        // Raw frames configured by an AudioSpecificConfig: AAC LC, 22050 Hz, two channels.
        assertSnr(decode(AAC, new byte[] {0x13, (byte) 0x90}, 22050, 2, adtsFrames(stream, false)), reference, 100);
    }

    @Test
    public void ac3CoupledStereoMatchesFfmpeg() throws Exception {
        // 48 kHz sync frames: frmsizecod picks the bit rate, and a frame is four bytes per kbit/s.
        final int[] rates = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
        final byte[] stream = resource("ac3-stereo.ac3");
        final List<byte[]> frames = new ArrayList<>();
        for (int p = 0; p + 5 <= stream.length; ) {
            final int length = 4 * rates[(stream[p + 4] & 0x3f) >> 1];
            frames.add(Arrays.copyOfRange(stream, p, p + length));
            p += length;
        }
        assertSnr(decode(AC3, null, 48000, 2, frames), samples("ac3-stereo.s16"), 60);
        // The SDK advertises the decoder it builds: the remote player model keeps a track only then.
        assertTrue(MediaSdkFactory.getMediaSdk().getMediaCodecSdk().hasAudioDecoder(AC3));
    }

    @Test
    public void vorbisPacketsMatchFfmpeg() throws Exception {
        // 5.1: three coupled pairs, the LFE in a second submap; the reference is in Vorbis channel
        // order, and ffmpeg trims the last packet to the end granule.
        assertSnr(decodeVorbis("vorbis-51.ogg", 44100, 6), samples("vorbis-51.s16"), 70);
        // The five main channels are silent for the first 15 ms, so early packets skip submap 0's
        // residue and decode the LFE's:
        // ffmpeg -f lavfi -i "aevalsrc=0.3*sin(2*PI*440*t)*gt(t\,0.015)|0.3*sin(2*PI*550*t)*gt(t\,0.015)|
        //   0.3*sin(2*PI*660*t)*gt(t\,0.015)|0.3*sin(2*PI*60*t)|0.3*sin(2*PI*770*t)*gt(t\,0.015)|
        //   0.3*sin(2*PI*880*t)*gt(t\,0.015):s=44100:c=5.1:d=0.03" -c:a libvorbis vorbis-51-lfe.ogg
        // ffmpeg -i vorbis-51-lfe.ogg -af "pan=5.1|c0=c0|c1=c2|c2=c1|c3=c4|c4=c5|c5=c3" -f s16le vorbis-51-lfe.s16
        assertSnr(decodeVorbis("vorbis-51-lfe.ogg", 44100, 6), samples("vorbis-51-lfe.s16"), 70);
    }

    private static float[][] decodeVorbis(final String name, final int rate, final int channels) throws Exception {
        final List<byte[]> packets = oggPackets(resource(name));
        // The three headers, Xiph-laced as in ffmpeg's and Matroska's extradata.
        final ByteArrayOutputStream config = new ByteArrayOutputStream();
        config.write(2);
        for (int i = 0; i < 2; i++) {
            int size = packets.get(i).length;
            for (; size >= 255; size -= 255) {
                config.write(255);
            }
            config.write(size);
        }
        for (int i = 0; i < 3; i++) {
            config.write(packets.get(i));
        }
        return decode(VORBIS, config.toByteArray(), rate, channels, packets.subList(3, packets.size()));
    }
}
