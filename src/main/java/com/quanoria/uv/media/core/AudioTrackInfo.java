/*
 * Describes an audio stream by sample rate and channel count, built directly or from a decoded
 * frame. Equality and hash use only those two, never the tag; e.g. 48000 Hz stereo hashes to 31 *
 * 2 + 48000 = 48062.
 */
package com.quanoria.uv.media.core;

public final class AudioTrackInfo {

	public static AudioTrackInfo getAudioTrackInfo(
			AudioFrame audioFrame) {
		return new AudioTrackInfo(audioFrame.rate, audioFrame.getChannels());
	}

	public final int rate;

	public final int channels;

	public Object tag = null;

	public AudioTrackInfo(int rate, int channels) {
		this.rate = rate;
		this.channels = channels;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (obj == null)
			return false;

		if (obj instanceof AudioTrackInfo == false)
			return false;

		AudioTrackInfo another = (AudioTrackInfo) obj;

		if (rate != another.rate)
			return false;

		if (channels != another.channels)
			return false;

		return true;
	}

	@Override
	public final int hashCode() {
		return 31 * channels + rate;
	}

	@Override
	public final String toString() {
		return "AudioTrackInfo [rate=" + rate + ", channels=" + channels + "]";
	}

}
