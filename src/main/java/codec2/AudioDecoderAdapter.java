/*
 * Adapts an IAudioDecoder to the MediaSink interface. Writes go to decodeFrame, and decoded frames
 * and errors come back through one reused AudioDecodeCallback, which forwards them to the listener
 * given with the most recent write. The other methods forward straight to the decoder.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.IAudioDecoder;

public final class AudioDecoderAdapter implements MediaSink {

    private final IAudioDecoder decoder;
    private final AudioDecodeCallback callback;

    public AudioDecoderAdapter(final IAudioDecoder decoder) {
        this.decoder = decoder;
        this.callback = new AudioDecodeCallback();
    }

    public Object invoke(final String methodName, final Object... params) throws Exception {
        return this.decoder.invoke(methodName, params);
    }

    public int getTrackCount() {
        return this.decoder.id();
    }

    public void write(final Object tag, final ByteArray data, final MediaSink.Listener callback) {
        // The shared callback is re-pointed on every write, so a result delivered after a later
        // write reaches that later listener.
        this.callback.sink = callback;
        this.decoder.decodeFrame(tag, data, this.callback);
    }

    public void getReader() {
        this.decoder.release();
    }

    final static class AudioDecodeCallback implements IAudioDecoder.ICallback {

        MediaSink.Listener sink;

        public void onDecodedFrame(final AudioFrame frame) {
            sink.onSamples(frame.tag, frame.rate, frame.pcm);
        }

        public void onException(final Object tag, final Exception ex) {
            sink.onError(tag, ex);
        }

    }

}
