package codec2;

import com.quanoria.uv.media.player.IMediaPlayerModel;

/**
 * The player for a remote model: MediaPlayerImpl already forwards the model's remote events, and
 * isRemote() is true for an IRemoteMediaPlayerModel.
 */
public final class RemoteMediaPlayerImpl extends MediaPlayerImpl
{
	public RemoteMediaPlayerImpl(final IMediaPlayerModel model) {
		super(model);
	}
}
