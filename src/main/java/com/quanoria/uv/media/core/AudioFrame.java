/*
 * Carries decoded PCM as one FloatArray per channel with its sample rate, a timestamp defaulting
 * to 0 and a mutable tag. Channels is the array length; samples is read from channel 0 only, so a
 * frame without channels throws there.
 */
package com.quanoria.uv.media.core;

import com.quanoria.io.FloatArray;

public final class AudioFrame {

	public final long timestamp;

	public final int rate;

	public final FloatArray[] pcm;

	public Object tag = null;

	public AudioFrame(int rate, FloatArray[] pcm) {
		this(0, rate, pcm, null);
	}

	public AudioFrame(long timestamp, int rate, FloatArray[] pcm) {
		this(timestamp, rate, pcm, null);
	}

	public AudioFrame(long timestamp, int rate, FloatArray[] pcm, Object tag) {
		this.timestamp = timestamp;
		this.rate = rate;
		this.pcm = pcm;

		this.tag = tag;
	}

	public final int getChannels() {
		return this.pcm.length;
	}

	public final int getSamples() {
		return this.pcm[0].length;
	}

	@Override
	public final String toString() {
		return "AudioFrame [" + rate + "x" + pcm.length + ", " + timestamp + "]";
	}

}
