/*
 * Defines a frame-at-a-time video decoder that reports through a callback instead of return
 * values. Each decodeFrame call carries a caller tag that comes back with onDelayedFrame and
 * onException, so outcomes can be matched to their input. Width, height and palette arrive through
 * onFrameInfo, and pictures arrive through onDecodedFrame. Optional features are reached by the
 * method names in Method rather than by dedicated calls.
 */
package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;

public interface IVideoDecoder extends IInvocable {
    /**
     * Frame type flags, each a separate bit (1, 2, 4, 16), so several can be held in one int.
     */
    public static final int I_FRAME = 1, P_FRAME = 2, B_FRAME = 4, CONFIGURATION_FRAME = 16;
    /**
     * Empty implementation of every callback, so a caller overrides only the events it needs.
     */
    public static class CallbackAdapter implements ICallback {
        @Override
        public void onFrameInfo(final int width, final int height, final int[] palette) {
        }

        @Override
        public void onDelayedFrame(final Object tag) {
        }

        @Override
        public void onDecodedFrame(final VideoFrame frame) {
        }

        @Override
        public void onException(final Object tag, final Exception e) {
        }
    }

    public static interface ICallback {
        void onFrameInfo(final int width, final int height, final int[] palette);

        void onDelayedFrame(final Object tag);

        void onDecodedFrame(final VideoFrame frame);

        void onException(final Object tag, final Exception e);
    }

    public static class Method extends IInvocable.Method {
        public static final String GET_FRAME_TYPE = "getFrameType";
        public static final String IS_KEY_FRAME = "isKeyFrame";
        public static final String IS_DEBLOCKING_DISABLED = "isDeblockingDisabled";
        public static final String SET_DEBLOCKING_DISABLED = "setDeblockingDisabled";

        protected Method() {
        }
    }

    void decodeFrame(final Object tag, final ByteArray data, final ICallback cb);

    void release();

    int id();
}
