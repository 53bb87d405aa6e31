/*
 * Presents an AudioEncoderAdapter as an IAudioEncoder by calling the adapter's inner encoder
 * directly; only invoke goes through the adapter itself. Encoding routes results through the
 * adapter's shared callbackAdapter, which is pointed at this wrapper's handle before every encode.
 */
package codec2;

import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioEncoder;

public final class AudioEncoderWrapper implements IAudioEncoder {

    private final AudioEncoderAdapter encoder;
    private final AudioEncoderAdapter.AudioEncoderHandle callback;

    public AudioEncoderWrapper(final AudioEncoderAdapter encoder) {
        this.encoder = encoder;
        this.callback = new AudioEncoderAdapter.AudioEncoderHandle();
    }

    public Object invoke(final String methodName, final Object... params) throws Exception {
        return this.encoder.invoke(methodName, params);
    }

    public int id() {
        return this.encoder.encoder.id();
    }

    public AudioTrackInfo getInfo() {
        return this.encoder.encoder.getInfo();
    }

    public int getFrameLength() {
        return this.encoder.encoder.getFrameLength();
    }

    public void encodeFrame(final Object timestamp, final FloatArray[] pcm, final ICallback callback) {
        this.callback.callback = callback;
        // Both assignments come before the encode call, so results reported during or after it
        // reach this call's callback. Because callbackAdapter belongs to the adapter, whichever
        // wrapper encoded last receives every later result.
        this.encoder.callbackAdapter.target = this.callback;
        this.encoder.encoder.encodeFrame(timestamp, pcm, this.encoder.callbackAdapter);
    }

    public void release() {
        this.encoder.encoder.release();
    }

}
