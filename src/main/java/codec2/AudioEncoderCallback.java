/*
 * Forwards encoder results and errors to the callback held by target. target has to be assigned
 * before the encoder reports, which AudioEncoderWrapper.encodeFrame does on each call.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IAudioEncoder;

public final class AudioEncoderCallback implements IAudioEncoder.ICallback {

    public AudioEncoderAdapter.AudioEncoderHandle target;

    public void onEncodedFrame(final Object tag, final ByteArray data) {
        this.target.callback.onEncodedFrame(tag, data);
    }

    public void onException(final Object tag, final Exception ex) {
        this.target.callback.onException(tag, ex);
    }

}
