package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public class BaseMath {

    // Ogg page lacing: the last element of sizes counts the sizes held before it.
    public static void recordSample(final int[] sizes, final int size) {
        sizes[sizes[sizes.length - 1]++] = size;
    }

    public static void clearSizes(final int[] sizes) {
        sizes[sizes.length - 1] = 0;
    }

    // Player, Java Sound and pixel helpers (com.quanoria.uv.media java/audio, java/video, sdk)

    /** 16-bit signed little-endian PCM at the track's rate and channel count. */
    public static javax.sound.sampled.AudioFormat toAudioFormat(final com.quanoria.uv.media.core.AudioTrackInfo trackInfo) {
        return new javax.sound.sampled.AudioFormat(trackInfo.rate, 16, trackInfo.channels, true, false);
    }

    public static com.quanoria.uv.media.core.AudioTrackInfo toTrackInfo(final javax.sound.sampled.AudioFormat format) {
        return new com.quanoria.uv.media.core.AudioTrackInfo((int) format.getSampleRate(), format.getChannels());
    }

    /** The mixer's name; a null mixer is the system default device. */
    public static String mixerName(final javax.sound.sampled.Mixer mixer) {
        return mixer == null ? "default" : mixer.getMixerInfo().getName();
    }

    /** Port mixers and the software mixing engine are not devices a user picks. */
    public static boolean isExcluded(final javax.sound.sampled.Mixer mixer) {
        final String name = mixerName(mixer);
        return name.startsWith("Port ") || name.startsWith("Java Sound Audio Engine");
    }

    public static boolean sameMixer(final javax.sound.sampled.Mixer a, final javax.sound.sampled.Mixer b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getMixerInfo().equals(b.getMixerInfo());
    }

    /** Stops and closes a line; null is ignored. */
    public static void closeLine(final javax.sound.sampled.Line line) {
        if (line == null) {
            return;
        }
        if (line instanceof javax.sound.sampled.DataLine) {
            ((javax.sound.sampled.DataLine) line).stop();
        }
        line.close();
    }

    /** Splits 16-bit signed little-endian interleaved samples into one float array per channel. */
    public static void deinterleave(final float[][] out, final byte[] data, final int offset, final int length, final int channels) {
        final int frames = length / (channels << 1);
        for (int i = 0, p = offset; i < frames; ++i) {
            for (int c = 0; c < channels; ++c, p += 2) {
                out[c][i] = (short) ((data[p] & 0xFF) | (data[p + 1] << 8)) / 32768.0f;
            }
        }
    }

    public static com.quanoria.io.FloatArray[] convertBytes16LEToPcm(final byte[] data, final int offset, final int length, final int channels) {
        final float[][] out = new float[channels][length / (channels << 1)];
        deinterleave(out, data, offset, length, channels);
        final com.quanoria.io.FloatArray[] pcm = new com.quanoria.io.FloatArray[channels];
        for (int c = 0; c < channels; ++c) {
            pcm[c] = new com.quanoria.io.FloatArray(out[c]);
        }
        return pcm;
    }

    /** Limits a colour component to 0..255. */
    public static int clamp(final int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    /** The image's ARGB pixels, row by row, into pixels when it is large enough, else a new array. */
    public static int[] toPixels(int[] pixels, final java.awt.image.BufferedImage image) {
        final int width = image.getWidth(), height = image.getHeight();
        if (pixels == null || pixels.length < width * height) {
            pixels = new int[width * height];
        }
        return image.getRGB(0, 0, width, height, pixels, 0, width);
    }

}
