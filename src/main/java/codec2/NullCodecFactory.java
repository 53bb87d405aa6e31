/*
 * Implements the codec factory interface with every query answering false and every create method
 * returning null, so it offers no codecs and never wins as a CompositeCodecFactory delegate. Only
 * isTrackEnabled, isAudioActive and the two sink-creating methods can be overridden; the rest are
 * final.
 */
package codec2;

import codec2.MediaSink.Listener;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.VideoTrackInfo;

public class NullCodecFactory implements Listener {
    
    @Override
    public boolean isTrackEnabled(final int track) {
        return false;
    }
    
    public MediaSink createAudioTrack(final int rate, final byte[] bytes, final AudioTrackInfo track, final ILogger logger) {
        return null;
    }

    @Override
    public final boolean hasTrack(final int type) {
        return false;
    }

    @Override
    public final AudioEncoderAdapter createAudioReader(final int rate, final AudioTrackInfo track, final ILogger logger) {
        return null;
    }

    @Override
    public boolean isAudioActive(final int rate) {
        return false;
    }

    public MediaSink createVideoTrack(final int type, final byte[] bytes, final VideoTrackInfo track, final ILogger logger) {
        return null;
    }

    @Override
    public final boolean isVideoActive(final int type) {
        return false;
    }

    @Override
    public final VideoEncoderHandle createVideoReader(final int type, final VideoTrackInfo track, final ILogger logger) {
        return null;
    }
}
