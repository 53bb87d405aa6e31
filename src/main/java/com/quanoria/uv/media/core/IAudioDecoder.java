/*
 * Decoders take one coded frame plus a caller tag and report results through the callback, either
 * decoded frames or exceptions with the tag. CallbackAdapter ignores both, so callers override
 * only what they need.
 */
package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;

public interface IAudioDecoder extends IInvocable {

	public static class CallbackAdapter implements ICallback {

		@Override
		public void onDecodedFrame(AudioFrame audioFrame) {

		}

		@Override
		public void onException(Object tag, Exception e) {

		}

	}

	public interface ICallback {

		public void onDecodedFrame(AudioFrame audioFrame);

		public void onException(Object tag, Exception e);

	}

	public int id();

	public void decodeFrame(Object tag, ByteArray audioFrame, ICallback callback);

	public void release();

}
