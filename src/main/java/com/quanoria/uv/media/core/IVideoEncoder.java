/*
 * Defines a video encoder that takes one frame per call, either as a VideoFrame or as width,
 * height and a byte[][] argb array, together with a caller tag and a forceKeyFrame flag. Results
 * come back through the callback with the same tag: accept is given the size and frame data,
 * onEncodedFrame is given a frame type and data, and onException is given errors. Bit rate and
 * maximum frame rate are set through named invocable methods.
 */
package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;

public interface IVideoEncoder extends IInvocable {
    /**
     * Same flag values as IVideoDecoder, each a separate bit.
     */
    public static final int I_FRAME = 1, P_FRAME = 2, B_FRAME = 4, CONFIGURATION_FRAME = 16;
    /**
     * Accepts every frame and ignores output and errors; subclasses override only what they need.
     */
    public static class CallbackAdapter implements ICallback {
        @Override
        public boolean accept(final Object tag, final int size, final ByteArray frameData) {
            return true;
        }

        @Override
        public void onEncodedFrame(final Object tag, final int frameType, final ByteArray data) {
        }

        @Override
        public void onException(final Object tag, final Exception e) {
        }
    }

    public static interface ICallback {
        boolean accept(final Object tag, final int size, final ByteArray frameData);

        void onEncodedFrame(final Object tag, final int frameType, final ByteArray data);

        void onException(final Object tag, final Exception e);
    }

    public static class Method extends IInvocable.Method {
        public static final String CONFIGURE_BIT_RATE = "configure.bitRate";
        public static final String CONFIGURE_MAX_FRAME_RATE = "configure.maxFrameRate";

        protected Method() {
        }
    }

    void encodeFrame(final Object tag, final VideoFrame videoFrame, final boolean forceKeyFrame, final ICallback cb);

    void encodeFrame(final Object tag, final int width, final int height, final byte[][] argb, final boolean forceKeyFrame, final ICallback cb);

    void release();

    int id();
}
