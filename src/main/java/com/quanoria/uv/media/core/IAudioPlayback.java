/*
 * Playback outputs are started with track info and an output buffer size, fed per-channel PCM
 * through write, then stopped.
 */
package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;
import com.quanoria.io.FloatArray;

public interface IAudioPlayback extends IInvocable {

	public String getName();

	public AudioTrackInfo getTrackInfo();

	public boolean isStarted();

	public void start(AudioTrackInfo trackInfo, int outputBufferSize) throws Exception;

	public void write(FloatArray[] pcm) throws Exception;

	public void stop() throws Exception;

}
