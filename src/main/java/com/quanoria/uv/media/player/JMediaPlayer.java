/*
 * Base for a player that drives an IMediaPlayerModel. It holds a listener, an audio playback, an
 * audio processor and a logger, and the create methods choose the remote or local implementation
 * class. Most control methods are defaults that do nothing or return false, 0 or 1.0, for
 * subclasses to override. listener and logger are never null, because their setters replace null
 * with the shared no-op listener or a new null logger. isSilent and sleepMillis are static helpers
 * for subclasses.
 */
package com.quanoria.uv.media.player;

import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.IAudioPlayback;
import com.quanoria.uv.media.core.IAudioProcessor;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;

import codec2.MediaPlayerImpl;
import codec2.RemoteMediaPlayerImpl;

/**
 * <code>JMediaPlayer</code>
 * 
 * JMediaPlayer-媒体播放控制层
 *             定义了媒体播放控制接口（时间、状态）以及播放器对应的model
 *             该类是抽象类，必须通过其实现类进行实例化
 */
public abstract class JMediaPlayer {

	/**
	 * No-op listener. Subclasses override only the callbacks they need, and it also serves as the
	 * default listener.
	 */
	public static class ListenerAdapter implements IListener {

		@Override
		public void onEvent(final String name, final Object mpCtx) {
		}

		@Override
		public void onPlaybackStart(final String name, final boolean live) {
		}

		@Override
		public void onTracks(final MediaTrackInfo[] audioTracks, MediaTrackInfo[] videoTracks) {
		}

		@Override
		public void onTrackEnd(final MediaTrackInfo trackInfo) {
		}

		@Override
		public void onAudioFrame(final AudioFrame audioFrame) {
		}

		@Override
		public void onVideoFrame(final VideoFrame videoFrame, final int[] rgb) {
		}

		@Override
		public void onPlaybackStop(final String name, final boolean live) {
		}

	}

	public interface IListener {

		public void onEvent(final String name, Object mpCtx);

		public void onPlaybackStart(final String name, final boolean live);

		/**
		 * Unlike the model listener's onTracks, this callback has no boolean flag.
		 */
		public void onTracks(MediaTrackInfo[] audioTracks, MediaTrackInfo[] videoTracks);

		public void onTrackEnd(MediaTrackInfo trackInfo);

		public void onAudioFrame(AudioFrame frame);

		public void onVideoFrame(final VideoFrame frame, final int[] rgb);

		public void onPlaybackStop(final String name, final boolean live);

	}

	/**
	 * These strings equal the matching IRemoteMediaPlayerModel constants; here "remote.closed" is
	 * named EVENT_REMOTE_CLOSE.
	 */
	public static final String EVENT_REMOTE_CONNECTING	 = "remote.connecting";    // 'Connecting...'
	public static final String EVENT_REMOTE_CONNECTED	 = "remote.connected";     // 'Connected'
	public static final String EVENT_REMOTE_OPEN_FAILURE = "remote.open.failure";  // '远程打开失败'
	public static final String EVENT_REMOTE_OPEN_SUCCESS = "remote.open.success";  // '远程打开成功'
	public static final String EVENT_REMOTE_CLOSE		 = "remote.closed";        // '远程已关闭'

	public static JMediaPlayer create(final IMediaPlayerModel model) {
		// Always builds a local player.
		return create(false, model);
	}

	public static JMediaPlayer create(final boolean remote, final IMediaPlayerModel model) {
		// Only the flag decides which class is built; the model's own type is not inspected.
		if (remote) {
			return new RemoteMediaPlayerImpl(model);
		}
		return new MediaPlayerImpl(model);
	}

	/**
	 * One instance shared by every player.
	 */
	private static IListener nullListener = new ListenerAdapter(); // never null

	/**
	 * Starts as the shared no-op listener, so callbacks can be invoked without null checks.
	 */
	protected IListener      listener     = nullListener;

	/**
	 * Stays null until setAudioPlayback is called, and that setter accepts null, unlike
	 * setListener.
	 */
	protected IAudioPlayback audioPlayback = null;

	protected ILogger        logger       = null;

	protected IAudioProcessor audioProcessor = null;

	public JMediaPlayer() {
		super();
		// A null logger is set here so that logFailure works before setLogger is ever called.
		this.logger = Loggers.createNullLogger();
	}

	public IMediaPlayerModel getModel() {  //获取播放器对应的model
		// By default there is no model, and setModel ignores its argument.
		return null;
	}

	public void setModel(final IMediaPlayerModel model) {
	}

	public boolean isLive() {
		return false;
	}

	public boolean isRemote() {
		return false;
	}

	public void setAudioPlayback(final IAudioPlayback audioPlayback) {
		this.audioPlayback = audioPlayback;
	}
	/*
	 * setAudioProcessor（）设置audioProcessor
	 */
	public void setAudioProcessor(final IAudioProcessor audioProcessor) {
		this.audioProcessor = audioProcessor;
	}

	public long getPlaybackSkew() {
		return 0;
	}

	public void setPlaybackSkew(final long skew) {
	}

	public float getPlaybackSpeed() {
		return 1.0f;
	}

	public void setPlaybackSpeed(final float speed) {
	}

	public void setListener(final IListener listener) {
		this.listener = listener == null ? nullListener : listener;
	}

	public void setLogger(final ILogger logger) {
		this.logger = logger == null ? Loggers.createNullLogger() : logger;
	}

	public boolean startPlayback() {
		return false;
	}

	public boolean isPaused() {
		return false;
	}

	public boolean isPlaying() {
		return false;
	}

	public void pause(final boolean pause) {
	}

	public void seek(final long timestamp) {
	}

	public boolean stopPlayback() {
		return false;
	}

	protected final void logFailure(final String s, final Exception e, final Object... args) {
		// Logs at level 2 with a fixed message, passing the exception, s and args through to the
		// logger.
		logger.log(2, "Model method execution failure", e, s, args);
	}

	protected static boolean isSilent(final int[] samples) {
		// Returns true for an empty array and throws NullPointerException for null. For example,
		// {0, 0, 1} returns false at i = 2.
		for (int i = 0; i < samples.length; ++i) {
			if (samples[i] != 0) {
				return false;
			}
		}
		return true;
	}

	protected static void sleepMillis(final long millis) {
		final long ms = millis;
		// A zero or negative value yields the thread instead of sleeping. An interrupt ends the
		// sleep early and is swallowed.
		if (ms <= 0) {
			Thread.yield();
		}
		else {
			try {
				Thread.sleep(ms);
			}
			catch (final Exception ignore) {
			}
		}
	}

}
