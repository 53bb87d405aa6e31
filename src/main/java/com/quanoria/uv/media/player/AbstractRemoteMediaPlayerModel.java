package com.quanoria.uv.media.player;

/**
 * <code>AbstractRemoteMediaPlayerModel</code>
 */
public class AbstractRemoteMediaPlayerModel extends AbstractMediaPlayerModel implements IRemoteMediaPlayerModel {

	/**
	 * Constructs a new <code>AbstractRemoteMediaPlayerModel</code>.
	 */
	public AbstractRemoteMediaPlayerModel() {
		// A null source means no remote URL is set.
		this(null);
	}

	/**
	 * Constructs a new <code>AbstractRemoteMediaPlayerModel</code>.
	 * 
	 * @param source
	 *            remote source URL
	 */
	public AbstractRemoteMediaPlayerModel(final String source) {
		super(source);
	}

}
