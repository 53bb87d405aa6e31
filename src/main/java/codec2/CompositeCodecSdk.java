package codec2;

import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.IAudioEncoder;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;

/**
 * The IMediaCodecSdk twin of CompositeCodecFactory: SDKs are asked in array order, the first
 * non-null codec wins, and a has- query is true if any SDK says so.
 */
public final class CompositeCodecSdk implements IMediaCodecSdk {

    private final IMediaCodecSdk[] sdks;

    public CompositeCodecSdk(final IMediaCodecSdk[] sdks) {
        this.sdks = sdks;
    }

    @Override
    public ISnapshotFactory createSnapshotFactory(final int format, final byte[] config, final VideoTrackInfo info, final Object... args) {
        for (IMediaCodecSdk sdk : sdks) {
            final ISnapshotFactory factory = sdk.createSnapshotFactory(format, config, info, args);
            if (factory != null) return factory;
        }
        return null;
    }

    @Override
    public boolean hasAudioDecoder(final int format) {
        for (IMediaCodecSdk sdk : sdks) {
            if (sdk.hasAudioDecoder(format)) return true;
        }
        return false;
    }

    @Override
    public IAudioDecoder createAudioDecoder(final int format, final byte[] config, final AudioTrackInfo info) {
        for (IMediaCodecSdk sdk : sdks) {
            final IAudioDecoder codec = sdk.createAudioDecoder(format, config, info);
            if (codec != null) return codec;
        }
        return null;
    }

    @Override
    public boolean hasAudioEncoder(final int format) {
        for (IMediaCodecSdk sdk : sdks) {
            if (sdk.hasAudioEncoder(format)) return true;
        }
        return false;
    }

    @Override
    public IAudioEncoder createAudioEncoder(final int format, final AudioTrackInfo info) {
        for (IMediaCodecSdk sdk : sdks) {
            final IAudioEncoder codec = sdk.createAudioEncoder(format, info);
            if (codec != null) return codec;
        }
        return null;
    }

    @Override
    public boolean hasVideoDecoder(final int format) {
        for (IMediaCodecSdk sdk : sdks) {
            if (sdk.hasVideoDecoder(format)) return true;
        }
        return false;
    }

    @Override
    public IVideoDecoder createVideoDecoder(final int format, final byte[] config, final VideoTrackInfo info) {
        for (IMediaCodecSdk sdk : sdks) {
            final IVideoDecoder codec = sdk.createVideoDecoder(format, config, info);
            if (codec != null) return codec;
        }
        return null;
    }

    @Override
    public boolean hasVideoEncoder(final int format) {
        for (IMediaCodecSdk sdk : sdks) {
            if (sdk.hasVideoEncoder(format)) return true;
        }
        return false;
    }

    @Override
    public IVideoEncoder createVideoEncoder(final int format, final VideoTrackInfo info) {
        for (IMediaCodecSdk sdk : sdks) {
            final IVideoEncoder codec = sdk.createVideoEncoder(format, info);
            if (codec != null) return codec;
        }
        return null;
    }

}
