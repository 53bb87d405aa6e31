package codec2;

import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.IAudioEncoder;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;

/**
 * Several codec SDKs as one: each is seen as a factory through SdkCodecAdapter, CompositeCodecFactory
 * asks them in array order (the first non-null codec wins, a has- query is true if any says so),
 * and CodecSdkAdapter presents the result as an IMediaCodecSdk again.
 */
public final class CompositeCodecSdk implements IMediaCodecSdk {

    private final IMediaCodecSdk[] sdks;
    private final IMediaCodecSdk   composite;

    public CompositeCodecSdk(final IMediaCodecSdk[] sdks) {
        final MediaSink.Listener[] factories = new MediaSink.Listener[sdks.length];
        for (int i = 0; i < sdks.length; ++i) {
            factories[i] = new SdkCodecAdapter(sdks[i]);
        }
        this.sdks      = sdks;
        this.composite = new CodecSdkAdapter(new CompositeCodecFactory(factories));
    }

    /** The factories have no snapshot role, so the SDKs themselves are asked in order. */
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
        return composite.hasAudioDecoder(format);
    }

    @Override
    public IAudioDecoder createAudioDecoder(final int format, final byte[] config, final AudioTrackInfo info) {
        return composite.createAudioDecoder(format, config, info);
    }

    @Override
    public boolean hasAudioEncoder(final int format) {
        return composite.hasAudioEncoder(format);
    }

    @Override
    public IAudioEncoder createAudioEncoder(final int format, final AudioTrackInfo info) {
        return composite.createAudioEncoder(format, info);
    }

    @Override
    public boolean hasVideoDecoder(final int format) {
        return composite.hasVideoDecoder(format);
    }

    @Override
    public IVideoDecoder createVideoDecoder(final int format, final byte[] config, final VideoTrackInfo info) {
        return composite.createVideoDecoder(format, config, info);
    }

    @Override
    public boolean hasVideoEncoder(final int format) {
        return composite.hasVideoEncoder(format);
    }

    @Override
    public IVideoEncoder createVideoEncoder(final int format, final VideoTrackInfo info) {
        return composite.createVideoEncoder(format, info);
    }

}
