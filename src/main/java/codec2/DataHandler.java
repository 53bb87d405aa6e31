package codec2;

import com.quanoria.io.ByteArray;

/**
 * Media data handler that decodes frames and passes them to the listener.
 */
public final class DataHandler extends MpegCodec {

    private int[] savedData;

    public final int getTrackCount() {
        return 19984816;
    }

    @Override
    public final void decode(final Object id, final ByteArray data, final MediaSink.Listener station) throws Exception {

        final VideoFrame3 frame = JpegDecoder.decode(this.savedData, data);
        frame.userData = id;
        station.onData(frame);

        this.savedData = frame.pixels;
    }
}
