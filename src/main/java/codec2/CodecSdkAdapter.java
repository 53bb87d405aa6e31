/*
 * Exposes a MediaSink.Listener factory, such as CodecFactory, as an IMediaCodecSdk. Each
 * has-method asks the factory's matching check. Each create-method asks the factory for a codec,
 * passing a null logger, and wraps a non-null result in the wrapper that gives it the core decoder
 * or encoder interface; a null from the factory is returned as null. The check names do not match
 * the SDK names one for one.
 */
package codec2;

import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.IAudioEncoder;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;
import com.quanoria.uv.media.sdk.codec.AbstractMediaCodecSdk;

public final class CodecSdkAdapter extends AbstractMediaCodecSdk implements IMediaCodecSdk {

    private final MediaSink.Listener factory;

    public CodecSdkAdapter(final MediaSink.Listener factory) {
        this.factory = factory;
    }

    public boolean hasAudioDecoder(final int kind) {
        return this.factory.isTrackEnabled(kind);
    }

    public IAudioDecoder createAudioDecoder(final int kind, final byte[] extradata, final AudioTrackInfo extra) {
        final MediaSink codec = this.factory.createAudioTrack(kind, extradata, extra, null);
        return codec == null ? null : new AudioDecoderWrapper(codec);
    }

    public boolean hasAudioEncoder(final int kind) {
        return this.factory.hasTrack(kind);
    }

    public IAudioEncoder createAudioEncoder(final int kind, final AudioTrackInfo extra) {
        final AudioEncoderAdapter codec = this.factory.createAudioReader(kind, extra, null);
        return codec == null ? null : new AudioEncoderWrapper(codec);
    }

    /**
     * Video decoder support is answered by the factory's isAudioActive, and video encoder support
     * by isVideoActive.
     */
    public boolean hasVideoDecoder(final int kind) {
        return this.factory.isAudioActive(kind);
    }

    public IVideoDecoder createVideoDecoder(final int kind, final byte[] extradata, final VideoTrackInfo extra) {
        final MediaSink codec = this.factory.createVideoTrack(kind, extradata, extra, null);
        return codec == null ? null : new VideoDecoderWrapper(codec);
    }

    public boolean hasVideoEncoder(final int kind) {
        return this.factory.isVideoActive(kind);
    }

    public IVideoEncoder createVideoEncoder(final int kind, final VideoTrackInfo extra) {
        final VideoEncoderHandle codec = this.factory.createVideoReader(kind, extra, null);
        return codec == null ? null : new VideoEncoderAdapter(codec);
    }

}
