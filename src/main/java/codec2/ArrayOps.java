package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.media.core.VideoTrackInfo;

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
    // RIFF (AVI) chunk tree

    /** The children of a LIST or RIFF chunk; empty for a leaf. */
    @SuppressWarnings("unchecked")
    public static java.util.List<Chunk> children(final Chunk chunk) {
        return chunk.data instanceof java.util.List ? (java.util.List<Chunk>) chunk.data : new java.util.ArrayList<Chunk>();
    }

    /** The first direct child with the given id (list type for lists), or null. */
    public static Chunk findChild(final Chunk chunk, final int chunkId) {
        for (final Chunk child : children(chunk)) {
            if (child.chunkId == chunkId) return child;
        }
        return null;
    }

    /** Adds the direct children with the given id to out and returns out. */
    public static java.util.List<Chunk> findChildren(final java.util.List<Chunk> out, final Chunk chunk, final int chunkId) {
        for (final Chunk child : children(chunk)) {
            if (child.chunkId == chunkId) out.add(child);
        }
        return out;
    }

}
