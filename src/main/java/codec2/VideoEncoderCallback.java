/*
 * Forwards video encoder callbacks to sink: accept goes to acceptData and returns its answer,
 * encoded frames go to onRead, and errors go to onError. sink must be assigned before the encoder
 * calls back.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IVideoEncoder;

public final class VideoEncoderCallback extends IVideoEncoder.CallbackAdapter implements IVideoEncoder.ICallback {

    public MediaSink.Listener sink;

    @Override
    public boolean accept(final Object tag, final int kind, final ByteArray data) {
        return sink.acceptData(tag, kind, data);
    }

    @Override
    public void onEncodedFrame(final Object tag, final int kind, final ByteArray data) {
        sink.onRead(tag, kind, data);
    }

    @Override
    public void onException(final Object tag, final Exception ex) {
        sink.onError(tag, ex);
    }

}
