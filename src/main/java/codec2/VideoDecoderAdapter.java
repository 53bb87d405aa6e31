/*
 * Adapts an IVideoDecoder to the MediaSink interface. writeAsync feeds decodeFrame, and one reused
 * VideoDecoderCallback turns the decoder's frame-info, delayed-frame, decoded-frame and error
 * callbacks into onProgress, onReady, onData and onError on the listener from the latest write.
 * getTrackCount and getReader forward to id and release.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.VideoFrame;

public final class VideoDecoderAdapter implements MediaSink {

    private final IVideoDecoder decoder;
    private final VideoDecoderCallback callback;

    public VideoDecoderAdapter(final IVideoDecoder decoder) {
        this.decoder = decoder;
        this.callback = new VideoDecoderCallback();
    }

    public Object invoke(final String methodName, final Object... params) throws Exception {
        return this.decoder.invoke(methodName, params);
    }

    public int getTrackCount() {
        return this.decoder.id();
    }

    public void writeAsync(final Object tag, final ByteArray data, final MediaSink.Listener callback) {
        // Because the shared callback is re-pointed on each write, results that arrive after a
        // later write go to that later listener.
        this.callback.sink = callback;
        this.decoder.decodeFrame(tag, data, this.callback);
    }

    public void getReader() {
        this.decoder.release();
    }

    final static class VideoDecoderCallback extends IVideoDecoder.CallbackAdapter implements IVideoDecoder.ICallback {

        MediaSink.Listener sink;

        @Override
        public void onFrameInfo(final int trackCount, final int arraySize, final int[] compositionTimes) {
            sink.onProgress(trackCount, arraySize, compositionTimes);
        }

        @Override
        public void onDelayedFrame(final Object tag) {
            sink.onReady(tag);
        }

        @Override
        public void onDecodedFrame(final VideoFrame frame) {
            // Each decoded frame is handed on as a new VideoFrame3 built from its timestamp,
            // width, height and rgb pixels.
            sink.onData(new VideoFrame3(frame.timestamp, frame.width, frame.height, frame.rgb));
        }

        @Override
        public void onException(final Object tag, final Exception ex) {
            sink.onError(tag, ex);
        }

    }

}
