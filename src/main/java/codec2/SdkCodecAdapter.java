/*
 * The reverse of CodecSdkAdapter: presents an IMediaCodecSdk as a MediaSink.Listener factory. Each
 * check asks the matching SDK has-method. Each builder calls the SDK's create-method and wraps a
 * non-null codec in the adapter for that codec type, returning null otherwise. The logger argument
 * is not used.
 */
package codec2;

import com.quanoria.logger.ILogger;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.IAudioEncoder;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;

public final class SdkCodecAdapter implements MediaSink.Listener {

    private final IMediaCodecSdk sdk;

    public SdkCodecAdapter(final IMediaCodecSdk sdk) {
        this.sdk = sdk;
    }

    public boolean isTrackEnabled(final int kind) {
        return this.sdk.hasAudioDecoder(kind);
    }

    public MediaSink createAudioTrack(final int kind, final byte[] extradata, final AudioTrackInfo extra, final ILogger logger) {
        final IAudioDecoder codec = this.sdk.createAudioDecoder(kind, extradata, extra);
        return codec == null ? null : new AudioDecoderAdapter(codec);
    }

    public boolean hasTrack(final int kind) {
        return this.sdk.hasAudioEncoder(kind);
    }

    public final AudioEncoderAdapter createAudioReader(final int kind, final AudioTrackInfo extra, final ILogger logger) {
        final IAudioEncoder codec = this.sdk.createAudioEncoder(kind, extra);
        return codec == null ? null : new AudioEncoderAdapter(codec);
    }

    /**
     * isAudioActive reports video decoder support and isVideoActive reports video encoder support,
     * the same mapping CodecSdkAdapter uses in the other direction, so a factory wrapped both ways
     * answers the same checks.
     */
    public boolean isAudioActive(final int kind) {
        return this.sdk.hasVideoDecoder(kind);
    }

    public MediaSink createVideoTrack(final int kind, final byte[] extradata, final VideoTrackInfo extra, final ILogger logger) {
        final IVideoDecoder codec = this.sdk.createVideoDecoder(kind, extradata, extra);
        return codec == null ? null : new VideoDecoderAdapter(codec);
    }

    public boolean isVideoActive(final int kind) {
        return this.sdk.hasVideoEncoder(kind);
    }

    public final VideoEncoderHandle createVideoReader(final int kind, final VideoTrackInfo extra, final ILogger logger) {
        final IVideoEncoder codec = this.sdk.createVideoEncoder(kind, extra);
        return codec == null ? null : new VideoEncoderHandle(codec);
    }

}
