/*
 * The reverse of AudioDecoderAdapter: presents a MediaSink as an IAudioDecoder. decodeFrame
 * becomes write, and the sink's onSamples and onError become onDecodedFrame and onException on the
 * caller's ICallback. One AudioDecoderSink is reused and re-pointed at each call's callback.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.IAudioDecoder;

public final class AudioDecoderWrapper implements IAudioDecoder {

    private final MediaSink codec;
    private final AudioDecoderSink callback;

    public AudioDecoderWrapper(final MediaSink codec) {
        this.codec = codec;
        this.callback = new AudioDecoderSink();
    }

    public Object invoke(final String methodName, final Object... params) throws Exception {
        return this.codec.invoke(methodName, params);
    }

    public int id() {
        return this.codec.getTrackCount();
    }

    public void decodeFrame(final Object tag, final ByteArray data, final ICallback callback) {
        this.callback.listener = callback;
        this.codec.write(tag, data, this.callback);
    }

    public void release() {
        this.codec.getReader();
    }

    final static class AudioDecoderSink implements MediaSink.Listener {

        ICallback listener;

        public void onSamples(final Object tag, final int sampleRate, final FloatArray[] pcmInterlaced) {
            // Samples are packed into a new AudioFrame with 0 as its first argument, and the
            // sink's tag is carried through as the frame's tag.
            listener.onDecodedFrame(new AudioFrame(0, sampleRate, pcmInterlaced, tag));
        }

        public void onError(final Object tag, final Exception ex) {
            listener.onException(tag, ex);
        }

    }

}
