/*
 * The reverse of VideoDecoderAdapter: presents a MediaSink as an IVideoDecoder. decodeFrame goes
 * to writeAsync with a reused VideoCallback. That callback maps onProgress, onReady, onData and
 * onError back to onFrameInfo, onDelayedFrame, onDecodedFrame and onException on the latest
 * caller's ICallback. id and release forward to getTrackCount and getReader.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.VideoFrame;

public final class VideoDecoderWrapper implements IVideoDecoder {

    private final MediaSink codec;
    private final VideoCallback callback;

    public VideoDecoderWrapper(final MediaSink codec) {
        this.codec = codec;
        this.callback = new VideoCallback();
    }

    public Object invoke(final String methodName, final Object... params) throws Exception {
        return this.codec.invoke(methodName, params);
    }

    public int id() {
        return this.codec.getTrackCount();
    }

    public void decodeFrame(final Object tag, final ByteArray data, final ICallback callback) {
        this.callback.listener = callback;
        this.codec.writeAsync(tag, data, this.callback);
    }

    public void release() {
        this.codec.getReader();
    }

    final static class VideoCallback extends MpegTsSink implements MediaSink.Listener {

        ICallback listener;

        @Override
        public void onProgress(final int trackCount, final int arraySize, final int[] compositionTimes) {
            listener.onFrameInfo(trackCount, arraySize, compositionTimes);
        }

        @Override
        public void onReady(final Object tag) {
            listener.onDelayedFrame(tag);
        }

        @Override
        public void onData(final VideoFrame3 frame) {
            // The frame's userData is carried into the new VideoFrame along with its timestamp,
            // size and pixels.
            listener.onDecodedFrame(new VideoFrame(frame.timestamp, frame.width, frame.height, frame.pixels, frame.userData));
        }

        @Override
        public void onError(final Object tag, final Exception ex) {
            listener.onException(tag, ex);
        }

    }

}
