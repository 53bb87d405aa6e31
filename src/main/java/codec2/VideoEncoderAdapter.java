/*
 * Exposes a VideoEncoderHandle as an IVideoEncoder. invoke, id and release are forwarded to the
 * handle or its encoder. encodeFrame rebuilds the frame, installs the caller's ICallback in this
 * adapter's single EncoderCallback, makes that the sink of the handle's tracker, and encodes with
 * the tracker as the callback. EncoderCallback then relays acceptData, onRead and onError to the
 * installed ICallback. The adapter holds one EncoderCallback, so results of an earlier encode
 * reach whichever callback the latest encodeFrame call installed.
 */
package codec2;

import codec2.VideoEncoderHandle.WriterFactory;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.VideoFrame;

public final class VideoEncoderAdapter implements IVideoEncoder 
{
    private final VideoEncoderHandle source;
    private final EncoderCallback     callbacks;
//-------------------------------------------------------------------------
    public final Object invoke(String method, Object...params) throws Exception
    {
        return source.invoke(method, params);
    }
    /**
     * The id comes from the wrapped encoder, not from the handle.
     */
    public final int id() { return source.encoder.id(); }
//-------------------------------------------------------------------------
    public VideoEncoderAdapter(VideoEncoderHandle source)
    {
        this.source     = source;
        // One EncoderCallback serves every encode on this adapter.
        this.callbacks  = new EncoderCallback();
    }
//-------------------------------------------------------------------------
    @Override
    public final void encodeFrame(Object userData, VideoFrame  frame, boolean forceKeyFrame, ICallback callback) 
    {
        // The frame's timestamp, size, rgb and tag pass through a VideoFrame3 and into the new
        // VideoFrame below, which carries pixels and userData.
        VideoFrame3 copy = new VideoFrame3(frame.timestamp, frame.width, frame.height, frame.rgb, frame.tag);
        // The caller's callback replaces the previous one before the encode starts.
        callbacks.callback = callback;
        VideoEncoderCallback tracker = source.tracker;
        // The tracker belongs to the handle. Its sink is pointed at this adapter's relay on every
        // call.
        tracker.sink = callbacks;
        source.encoder.encodeFrame(userData, new VideoFrame(copy.timestamp, copy.width, copy.height, copy.pixels, copy.userData),
                forceKeyFrame, tracker);
    }
//-------------------------------------------------------------------------
    @Override
    public final void encodeFrame(Object userData, int width, int height, byte[][] planes, boolean forceKeyFrame, ICallback callback) 
    {
        callbacks.callback = callback;
    }
//-------------------------------------------------------------------------
    @Override
    public final void release() 
    {
        source.encoder.release();
    }
//-------------------------------------------------------------------------
    private static final class EncoderCallback extends WriterFactory implements MediaSink.Listener
    {
//-------------------------------------------------------------------------
        EncoderCallback()
        {
        }
//-------------------------------------------------------------------------
        @Override
        public final boolean acceptData(Object userData, int dataType, ByteArray data)
        {
            // encodeFrame must have installed a callback first; with none set, this throws
            // NullPointerException.
            return callback.accept(userData, dataType, data);
        }
//-------------------------------------------------------------------------
        @Override
        public final void onRead(Object userData, int dataType, ByteArray data)
        {
            // Encoded output goes to the caller's callback as onEncodedFrame.
            callback.onEncodedFrame(userData, dataType, data);
        }
//-------------------------------------------------------------------------
        @Override
        public final void onError(Object userData, Exception error) 
        {
            // Encoder errors reach the caller's callback as onException, with the same user data.
            callback.onException(userData, error);
        }
//-------------------------------------------------------------------------
        private ICallback   callback;
    }
}
