/*
 * Capture sources start with track info, an input buffer size in milliseconds and a listener,
 * which is told of start, each captured frame, frame timeouts and stop.
 */
package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;

public interface IAudioSource extends IInvocable {

	public interface IListener {

		public void onStart(IAudioSource audioSource);

		public void onAudioFrame(IAudioSource audioSource,
				AudioFrame audioFrame);

		public void onAudioFrameTimeout(IAudioSource audioSource,
				long durationOfMSFrame);

		public void onStop(IAudioSource audioSource);

	}

	public String getName();

	public AudioTrackInfo getTrackInfo();

	public boolean isStarted();

	public void start(AudioTrackInfo trackInfo, int inputBufferSizeMS,
			IListener listener) throws Exception;

	public void stop() throws Exception;

}
