/*
 * Wraps another codec factory and forwards every call unchanged except createVideoTrack, whose
 * non-null sink is wrapped in an OverlayDecoder before being returned. Constructing an instance
 * prints a notice to standard error, so each new wrapper adds one more message.
 */
package codec2;

import codec2.MediaSink.Listener;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.VideoTrackInfo;

public final class EvaluationCodecFactory implements Listener {
    /**
     * Receives all calls; audio sinks and both reader kinds pass through without wrapping.
     */
    private final Listener delegate;

    public EvaluationCodecFactory(final Listener delegate) {
        this.delegate = delegate;
        System.err.println(JuvMediaSdk.sdkName() + " evaluation version! Please check docs for evaluation version limitations!");
    }

    @Override
    public boolean isTrackEnabled(final int track) {
        return delegate.isTrackEnabled(track);
    }

    @Override
    public MediaSink createAudioTrack(final int type, final byte[] bytes, final AudioTrackInfo track, final ILogger logger) {
        return delegate.createAudioTrack(type, bytes, track, logger);
    }

    @Override
    public boolean hasTrack(final int type) {
        return delegate.hasTrack(type);
    }

    @Override
    public AudioEncoderAdapter createAudioReader(final int type, final AudioTrackInfo track, final ILogger logger) {
        return delegate.createAudioReader(type, track, logger);
    }

    @Override
    public boolean isAudioActive(final int type) {
        return delegate.isAudioActive(type);
    }

    @Override
    public MediaSink createVideoTrack(final int type, final byte[] bytes, final VideoTrackInfo track, final ILogger logger) {
        MediaSink sink = delegate.createVideoTrack(type, bytes, track, logger);
        // A null from the delegate is passed through, so a composite factory can still fall back
        // to its next delegate; only real sinks get wrapped.
        if (sink == null) return null;
        
        return new OverlayDecoder(sink);    // wrap the created sink
    }

    @Override
    public boolean isVideoActive(final int type) {
        return delegate.isVideoActive(type);
    }

    @Override
    public VideoEncoderHandle createVideoReader(final int type, final VideoTrackInfo track, final ILogger logger) {
        return delegate.createVideoReader(type, track, logger);
    }
    
}
