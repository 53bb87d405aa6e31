package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.media.core.VideoTrackInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Static helpers shared across codecs and containers.
 */
public final class ArrayOps {

    private ArrayOps() {
    }

    // Codec + config -> track info (containers.md 2.9), and the AVC/HEVC parameter-set printer

    /** Rate and channels from an audio codec's configuration; null without a configuration. */
    public static AudioTrackInfo toAudioTrackInfo(final int codec, final byte[] config) {
        if (config == null) {
            return null;
        }
        final int info = AudioCodec.readAudioConfig(codec, new ByteArray(config));
        return new AudioTrackInfo(info & 0xFFFFFF, info >>> 24);
    }

    /** Width and height from a video codec's configuration; null without a configuration. */
    public static VideoTrackInfo toVideoTrackInfo(final int codec, final byte[] config) {
        if (config == null) {
            return null;
        }
        final int info = VideoCodec.getFrameSize(codec, new ByteArray(config));
        return new VideoTrackInfo(VideoCodec.getVideoWidth(info), VideoCodec.getVideoHeight(info));
    }

    /** The NAL units of an avcC record (SPS, then PPS) through BlockParser2 into the listener. */
    public static void parseAvcConfig(final ByteArray config, final FrameContext ctx, final MediaSink.Listener listener) {
        final byte[] a = config.array;
        int pos = config.offset + 5;
        for (int list = 0; list < 2; list++) {
            final int count = a[pos++] & (list == 0 ? 0x1F : 0xFF);
            for (int i = 0; i < count; i++) {
                final int size = (a[pos] & 0xFF) << 8 | (a[pos + 1] & 0xFF);
                BlockParser2.decodeBlock(CodecUtil.newBitReader(CodecUtil.removeEmulationBytesCopy(new ByteArray(a, pos + 2, size))), ctx, listener);
                pos += 2 + size;
            }
        }
    }

    /** n values of the given bit width. */
    public static int[] readTable(final bitstream.BitReader reader, final int n, final int bits) {
        final int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = reader.readBits(bits);
        }
        return values;
    }

    /** n bytes. */
    public static int[] readTable(final bitstream.BitReader reader, final int n) {
        return readTable(reader, n, 8);
    }

    /** A decoding tree whose leaves are the given codes. */
    public static TreeNode buildCode(final Code[] codes) {
        final TreeNode root = new TreeNode();
        for (final Code code : codes) {
            root.insert(code);
        }
        return root;
    }

    /** The object's class name, then each field as an indented "name=value" line. */
    public static String describe(final Object obj, final String indent) {
        final StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append(" {\n");
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                Object v;
                try {
                    v = f.get(obj);
                } catch (final IllegalAccessException e) {
                    v = e;
                }
                final String text = v == null ? "null"
                        : v.getClass().isArray() ? Arrays.deepToString(new Object[] {v}).replaceAll("^\\[|\\]$", "")
                        : v.getClass().getPackage() == ArrayOps.class.getPackage() ? describe(v, indent + "  ")
                        : String.valueOf(v);
                sb.append(indent).append("  ").append(f.getName()).append('=').append(text).append('\n');
            }
        }
        return sb.append(indent).append('}').toString();
    }

}
