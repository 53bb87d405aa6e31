/*
 * Combines several codec factories into one by asking them in array order. Each boolean query
 * returns true as soon as any delegate answers true, and each create method returns the first
 * non-null sink, reader or encoder handle, so an earlier delegate wins when two can serve the same
 * track. The array is stored as passed, not copied, so its order and contents decide every answer.
 */
package codec2;

import codec2.MediaSink.Listener;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.VideoTrackInfo;

public final class CompositeCodecFactory implements Listener {

    /**
     * Queried front to back; an empty array makes every query false and every create method return
     * null.
     */
    private final Listener[] delegates;

    public CompositeCodecFactory(final Listener[] delegates) {
        this.delegates = delegates;
    }

    @Override
    public final boolean isTrackEnabled(final int track) {
        for (Listener factory : delegates) {
            // Short-circuits, so later delegates are not asked once one returns true.
            if (factory.isTrackEnabled(track)) return true;
        }
        return false;
    }

    @Override
    public final MediaSink createAudioTrack(final int rate, final byte[] bytes, final AudioTrackInfo track, final ILogger logger) {
        for (Listener factory : delegates) {
            // A null result passes the request on to the next delegate; if all of them return null
            // the caller gets null.
            final MediaSink sink = factory.createAudioTrack(rate, bytes, track, logger);
            if (sink != null) return sink;
        }
        return null;
    }

    @Override
    public final boolean hasTrack(final int type) {
        for (Listener factory : delegates) {
            if (factory.hasTrack(type)) return true;
        }
        return false;
    }

    @Override
    public final AudioEncoderAdapter createAudioReader(final int rate, final AudioTrackInfo track, final ILogger logger) {
        for (Listener factory : delegates) {
            final AudioEncoderAdapter track1 = factory.createAudioReader(rate, track, logger);
            if (track1 != null) return track1;
        }
        return null;
    }

    @Override
    public final boolean isAudioActive(final int rate) {
        for (Listener factory : delegates) {
            if (factory.isAudioActive(rate)) return true;
        }
        return false;
    }

    @Override
    public final MediaSink createVideoTrack(final int type, final byte[] bytes, final VideoTrackInfo track, final ILogger logger) {
        for (Listener factory : delegates) {
            final MediaSink sink = factory.createVideoTrack(type, bytes, track, logger);
            if (sink != null) return sink;
        }
        return null;
    }

    @Override
    public final boolean isVideoActive(final int type) {
        for (Listener factory : delegates) {
            if (factory.isVideoActive(type)) return true;
        }
        return false;
    }

    @Override
    public final VideoEncoderHandle createVideoReader(final int type, final VideoTrackInfo track, final ILogger logger) {
        for (Listener factory : delegates) {
            final VideoEncoderHandle track1 = factory.createVideoReader(type, track, logger);
            if (track1 != null) return track1;
        }
        return null;
    }
}
