/*
 * Extends the player model contract for remote sources. Its listener subtype adds callbacks for
 * open success, open failure and close, and the interface defines string names for remote
 * connection states.
 */
package com.quanoria.uv.media.player;

/**
 * Media player model with a remote source.
 */
public interface IRemoteMediaPlayerModel extends IMediaPlayerModel {

	public static interface IListener extends IMediaPlayerModel.IListener {

		/**
		 * Same signature as the parent's onEvent, so an implementation supplies a single method
		 * that serves both.
		 */
		public void onEvent(final String name, final Object mpmCtx);

		public void onOpenSuccess(final Object mpmCtx);

		public void onOpenFailure(final Object mpmCtx);

		public void onClose(final Object mpmCtx);

	};

	/**
	 * JMediaPlayer uses the same string values, so event names from either class compare equal
	 * with equals.
	 */
	public static final String  EVENT_REMOTE_CONNECTING    = "remote.connecting";    // 'Connecting...'
	public static final String  EVENT_REMOTE_CONNECTED     = "remote.connected";     // 'Connected'
	public static final String  EVENT_REMOTE_OPEN_FAILURE  = "remote.open.failure";  // 'Open failure'
	public static final String  EVENT_REMOTE_OPEN_SUCCESS  = "remote.open.success";  // 'Open success'
	public static final String  EVENT_REMOTE_PLAYING       = "remote.playing";       // 'Playing'
	public static final String  EVENT_REMOTE_CLOSED        = "remote.closed";        // 'Closed'

}
