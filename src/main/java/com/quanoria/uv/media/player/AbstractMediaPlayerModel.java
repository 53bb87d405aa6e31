/*
 * Base media player model that has no media behind it. start does nothing, both frame methods
 * return null, and invoke rejects every method name, so subclasses override only what they
 * support. It holds a fixed source string and a set of listeners that release empties. The set is
 * a CopyOnWriteArraySet, so notifyTracks iterates over a snapshot. Adding or removing listeners
 * during a notification, even from another thread, therefore does not disturb the loop.
 */
package com.quanoria.uv.media.player;

import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <code>AbstractMediaPlayerModel</code>
 */
public class AbstractMediaPlayerModel implements IMediaPlayerModel {

	private final String                source;

	protected final Collection<IMediaPlayerModel.IListener> listeners;

	/**
	 * Constructs a new <code>AbstractMediaPlayerModel</code>.
	 */
	public AbstractMediaPlayerModel() {
		this(null);
	}

	/**
	 * Constructs a new <code>AbstractMediaPlayerModel</code>.
	 * 
	 * @param source the media source associated with the playback
	 */
	public AbstractMediaPlayerModel(final String source) {
		super();
		this.source = source;
		// The set is equality-based, so adding the same listener twice registers it once, and a
		// single remove drops it.
		this.listeners = new CopyOnWriteArraySet<IMediaPlayerModel.IListener>();
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void addListener(final IMediaPlayerModel.IListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void removeListener(final IMediaPlayerModel.IListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Override if you need to support any methods.
	 */
	@Override
	public Object invoke(final String name, final Object... args) throws Exception {
		return Method.throwMethodIsNotSupported(name);
	}

	@Override
	public void start() {
	}

	@Override
	public AudioFrame nextAudioFrame() {
		return null;
	}

	@Override
	public VideoFrame nextVideoFrame(int[] rgb) {
		// The rgb buffer is ignored here; subclasses decide whether to fill it.
		return null;
	}

	@Override
	public void release() {
		// After release, notifyTracks reaches no one until listeners are added again.
		listeners.clear();
	}

	/**
	 * Copies elements 0 to 3 and does nothing if either array is null. Both arrays need at least
	 * four elements, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	protected static void copyFourInts(final int[] src, final int[] dst) {
		if (src == null) {
			return;
		}
		if (dst == null) {
			return;
		}
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
		dst[3] = src[3];
	}

	protected final void notifyTracks(final boolean trackEnd, final MediaTrackInfo[] audioTracks, final MediaTrackInfo[] videoTracks) {
		// If a listener throws, the exception propagates and the remaining listeners are not
		// called.
		for (final IMediaPlayerModel.IListener listener : this.listeners) {
			listener.onTracks(trackEnd, audioTracks, videoTracks);
		}
	}

}
