package com.quanoria.uv.media.player;

import com.quanoria.IInvocable;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;

/**
 * <code>IMediaPlayerModel</code>
 */
public interface IMediaPlayerModel extends IInvocable {

	/**
	 * MediaPlayerModel method names. This class is not intended to be instantiated.
	 */
	public static final class Method extends IInvocable.Method {

		/**
		 * These are names for invoke. AbstractMediaPlayerModel rejects them unless a subclass
		 * overrides invoke.
		 */
		public static final String IS_PAUSED = "isPaused";
		public static final String PAUSE = "pause";
		public static final String SEEK = "seek";

		/**
		 * This class only holds name constants.
		 */
		private Method() {
		}

	};

	/**
	 * Listener class to receive media player model event notifications. To
	 * add or remove a listener, call the respective method as follows:
	 * <code>
	 * mediaPlayerModel.addListener(new Listener());
	 * ...
	 * mediaPlayerModel.removeListener(listener);
	 * </code>
	 */
	public static interface IListener {

		/**
		 * Model event notification point.
		 * 
		 * @param name the name of the event
		 * @param mpmCtx the model context value
		 */
		public void onEvent(String name, Object mpmCtx);

		/**
		 * Model track notification point.
		 */
		public void onTracks(boolean trackInfoEvent, MediaTrackInfo[] audioTrackInfos, MediaTrackInfo[] videoTrackInfos);

		/**
		 * Model track playback finished notification point.
		 */
		public void onTrackEnd(MediaTrackInfo trackInfo);

	};

	/**
	 * <code>IListener</code> adapter support class.
	 */
	public static class ListenerAdapter implements IListener {

		/**
		 * All callbacks are empty, so a subclass overrides only the ones it needs.
		 */
		@Override
		public void onEvent(final String name, final Object mpmCtx) {
		}

		@Override
		public void onTracks(final boolean trackInfoEvent, final MediaTrackInfo[] audioTrackInfos, final MediaTrackInfo[] videoTrackInfos) {
		}

		@Override
		public void onTrackEnd(final MediaTrackInfo trackInfo) {
		}

	};

	/**
	 * This may return null when the model was built without a source.
	 */
	public String getSource();

	public void addListener(IListener l);

	public void removeListener(IListener l);

	public void start();

	public AudioFrame nextAudioFrame();

	public VideoFrame nextVideoFrame(int[] rgb);

	/**
	 * In AbstractMediaPlayerModel this also removes every listener.
	 */
	public void release();

}
