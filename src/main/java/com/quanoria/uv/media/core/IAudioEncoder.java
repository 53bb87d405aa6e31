/*
 * Encoders take per-channel PCM with a tag and report each encoded frame or exception through the
 * callback with that tag; they also expose their track info and frame length.
 */
package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;

public interface IAudioEncoder extends IInvocable {

	public interface ICallback {

		public void onEncodedFrame(Object tag, ByteArray audioFrame);

		public void onException(Object tag, Exception e);

	}

	public int id();

	public AudioTrackInfo getInfo();

	public int getFrameLength();

	public void encodeFrame(Object tag, FloatArray[] pcm, ICallback callback);

	public void release();

}
