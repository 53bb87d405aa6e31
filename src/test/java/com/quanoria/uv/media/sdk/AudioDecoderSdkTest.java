package com.quanoria.uv.media.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * MP3, Opus and Speex through the SDK's audio decoders, compared with ffmpeg's decode of the same
 * files (libspeex for Speex). The references in audio/*.ref4.s16 keep every fourth sample frame.
 */
class AudioDecoderSdkTest {

    @Test
    void mp3FramesDecodeAsFfmpegDoes() throws IOException {
        final byte[] file = resource("mp3_22k_mono.mp3");
        final List<byte[]> packets = new ArrayList<>();
        // 32 kbit/s at 22050 Hz: each frame is 104 bytes plus its padding bit.
        for (int p = 0; p < file.length; ) {
            final int size = 104 + ((file[p + 2] >> 1) & 1);
            packets.add(Arrays.copyOfRange(file, p, p + size));
            p += size;
        }
        final Decoded out = decode(AudioCodec.MP3, null, new AudioTrackInfo(22050, 1), packets);
        assertEquals(22050, out.rate);
        assertEquals(1, out.channels);
        assertEquals(10 * 576, out.samples.length);
        assertTrue(snr(out, reference("mp3_22k_mono.ref4.s16"), 1, 0) > 45);
    }

    @Test
    void opusPacketsDecodeAfterTheirHeaders() throws IOException {
        // The Ogg packets are passed on as a reader does: OpusHead and OpusTags give no samples.
        // ffmpeg drops the 312 pre-skip samples that the decoder outputs.
        final List<byte[]> stereo = oggPackets(resource("opus_48k_stereo.opus"));
        final Decoded out = decode(AudioCodec.OPUS, stereo.get(0), new AudioTrackInfo(48000, 2), stereo);
        assertEquals(48000, out.rate);
        assertEquals(2, out.channels);
        assertEquals(6 * 960 * 2, out.samples.length);
        assertTrue(snr(out, reference("opus_48k_stereo.ref4.s16"), 2, 312) > 60);

        // opusenc's OpusHead records the input rate, say 44100, at which Opus does not decode.
        final List<byte[]> mono = oggPackets(resource("opus_48k_mono.opus"));
        mono.get(0)[12] = (byte) 0x44;
        mono.get(0)[13] = (byte) 0xAC;
        final Decoded one = decode(AudioCodec.OPUS, mono.get(0), new AudioTrackInfo(44100, 1), mono);
        assertEquals(48000, one.rate);
        assertEquals(1, one.channels);
        assertEquals(4 * 960, one.samples.length);
        assertTrue(snr(one, reference("opus_48k_mono.ref4.s16"), 1, 312) > 60);
    }

    @Test
    void speexModesDecodeLikeLibspeex() throws IOException {
        // The narrowband file holds two frames per packet. jspeex's narrowband core leads
        // libspeex 1.2 by one 5 ms subframe less a sample, at every band's rate.
        speex("speex_nb", 8000, 39, 0.9);
        speex("speex_wb", 16000, 79, 0.97);
        speex("speex_uwb", 32000, 159, 0.98);
        // The Ogg reader's config is the Speex header without its signature: 8000 Hz mono.
        final IMediaFileReader reader = MediaSdkFactory.getMediaSdk().getMediaContainerSdk().openFileReader(new File("src/test/resources/audio/speex_nb.spx"));
        assertEquals(1 << 24 | 8000, AudioCodec.readAudioConfig(AudioCodec.SPEEX, new ByteArray(reader.getTracksInfo()[0].codecConfig)));
        reader.close();
    }

    @Test
    void speexInBandStereoKeepsTheBalance() throws IOException {
        // Wideband with in-band stereo, left at four times the right's amplitude: libspeex
        // decodes RMS levels of 8895 and 2281 (a ratio of 3.9).
        final List<byte[]> packets = oggPackets(resource("speex_wb_stereo.spx"));
        final byte[] header = packets.get(0);
        final Decoded out = decode(AudioCodec.SPEEX, Arrays.copyOfRange(header, 8, header.length),
                new AudioTrackInfo(16000, 2), packets.subList(2, packets.size()));
        assertEquals(2, out.channels);
        final double[] energy = new double[2];
        for (int i = 0; i < out.samples.length; i++) {
            energy[i % 2] += out.samples[i] * out.samples[i];
        }
        final double ratio = Math.sqrt(energy[0] / energy[1]);
        assertTrue(ratio > 3.5 && ratio < 4.3, "left/right " + ratio);
    }

    @Test
    void speexInFlvIsWidebandWithoutAHeader() throws IOException {
        // speex_wb.spx's packets copied into FLV, whose reader keeps the first packet as the config.
        assertLikeLibspeex("speex_wb", decodeTrack("speex_wb.flv", 1 << 24 | 16000), 16000, 79, 0.97);
    }

    /** Decodes a file's audio track as a player does: config and samples from openFileReader, rate and channels from the config. */
    private static Decoded decodeTrack(final String name, final int info) throws IOException {
        final IMediaFileReader reader = MediaSdkFactory.getMediaSdk().getMediaContainerSdk().openFileReader(new File("src/test/resources/audio/" + name));
        final MediaTrackInfo track = MediaTrackInfo.findFirstTrack(reader.getTracksInfo(), 0);
        assertEquals(info, AudioCodec.readAudioConfig(track.codec, new ByteArray(track.codecConfig)));
        final List<byte[]> packets = new ArrayList<>();
        for (final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0); it.hasNext(); ) {
            final ByteArray data = reader.readTrackSample(it.next(), new byte[4096], 0);
            packets.add(Arrays.copyOfRange(data.array, data.offset, data.offset + data.length));
        }
        reader.close();
        return decode(track.codec, track.codecConfig, new AudioTrackInfo(info & 0xFFFFFF, info >>> 24), packets);
    }

    private static void speex(final String name, final int rate, final int lead, final double minCorrelation) throws IOException {
        final List<byte[]> packets = oggPackets(resource(name + ".spx"));
        final byte[] header = packets.get(0);
        // The decoder takes the Speex header without its 8-byte signature; packet 1 is the comment.
        final Decoded out = decode(AudioCodec.SPEEX, Arrays.copyOfRange(header, 8, header.length),
                new AudioTrackInfo(rate, 1), packets.subList(2, packets.size()));
        assertLikeLibspeex(name, out, rate, lead, minCorrelation);
    }

    /** The decode at rate, lead samples ahead of libspeex's (name.ref4.s16), correlates with it. */
    private static void assertLikeLibspeex(final String name, final Decoded out, final int rate, final int lead, final double minCorrelation) throws IOException {
        assertEquals(rate, out.rate);
        final short[] ref = reference(name + ".ref4.s16");
        assertEquals(ref.length * 4, out.samples.length, name);
        double xy = 0, xx = 0, yy = 0, sx = 0, sy = 0;
        int n = 0;
        for (int j = (lead + 3) / 4; j < ref.length; j++) {
            final double x = out.samples[4 * j - lead] * 32768.0, y = ref[j];
            xy += x * y;
            xx += x * x;
            yy += y * y;
            sx += x;
            sy += y;
            n++;
        }
        final double corr = (xy - sx * sy / n) / Math.sqrt((xx - sx * sx / n) * (yy - sy * sy / n));
        assertTrue(corr > minCorrelation, name + " correlation " + corr);
    }

    private static final class Decoded {
        int rate;
        int channels;
        float[] samples = new float[0];
    }

    private static Decoded decode(final int kind, final byte[] config, final AudioTrackInfo info, final List<byte[]> packets) {
        final IAudioDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk().createAudioDecoder(kind, config, info);
        final Decoded out = new Decoded();
        final List<Exception> errors = new ArrayList<>();
        final IAudioDecoder.ICallback callback = new IAudioDecoder.ICallback() {
            @Override
            public void onDecodedFrame(final AudioFrame frame) {
                out.rate = frame.rate;
                out.channels = frame.pcm.length;
                final int n = frame.pcm[0].length;
                final int start = out.samples.length;
                out.samples = Arrays.copyOf(out.samples, start + n * out.channels);
                for (int i = 0; i < n; i++) {
                    for (int c = 0; c < out.channels; c++) {
                        out.samples[start + i * out.channels + c] = frame.pcm[c].array[frame.pcm[c].offset + i];
                    }
                }
            }

            @Override
            public void onException(final Object tag, final Exception e) {
                errors.add(e);
            }
        };
        for (final byte[] packet : packets) {
            decoder.decodeFrame("t", new ByteArray(packet), callback);
        }
        decoder.release();
        assertEquals(List.of(), errors);
        return out;
    }

    /** Signal-to-noise ratio in dB of the decode after skip frames against the reference. */
    private static double snr(final Decoded out, final short[] ref, final int channels, final int skip) {
        double signal = 0, noise = 0;
        for (int j = 0; j < ref.length / channels; j++) {
            for (int c = 0; c < channels; c++) {
                final double y = ref[j * channels + c];
                final double x = out.samples[(skip + 4 * j) * channels + c] * 32768.0;
                signal += y * y;
                noise += (x - y) * (x - y);
            }
        }
        return 10 * Math.log10(signal / noise);
    }

    /** The packets of an Ogg file, split on the lacing values of its pages. */
    private static List<byte[]> oggPackets(final byte[] file) {
        final List<byte[]> packets = new ArrayList<>();
        final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        for (int page = 0; page < file.length; ) {
            final int segments = file[page + 26] & 255;
            int data = page + 27 + segments;
            for (int i = 0; i < segments; i++) {
                final int length = file[page + 27 + i] & 255;
                packet.write(file, data, length);
                data += length;
                if (length < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            page = data;
        }
        return packets;
    }

    private static short[] reference(final String name) throws IOException {
        final ByteBuffer bytes = ByteBuffer.wrap(resource(name)).order(ByteOrder.LITTLE_ENDIAN);
        final short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    private static byte[] resource(final String name) throws IOException {
        try (InputStream in = AudioDecoderSdkTest.class.getResourceAsStream("/audio/" + name)) {
            return in.readAllBytes();
        }
    }
}
