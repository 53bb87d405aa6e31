/*
 * A listener whose callbacks all do nothing; its one working member builds an MPEG-TS writer over
 * an output stream.
 */
package codec2;

import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;

import java.io.IOException;
import java.io.OutputStream;

public class MpegTsSink implements MediaSink.Listener {

    public void onProgress(int trackIndex, int totalFrames, int[] processed) {

    }

    public void onReady(Object request) {

    }

    public void onError(Object request, Exception ex) {

    }

    public final void onFrames(Object request, int trackIndex, int totalFrames, byte[][] frames) {

    }

    public void onData(VideoFrame3 frame) {

    }

    public static IMediaWriter createWriter(final String writerId, OutputStream output) throws IOException {

        // The writer id and output are passed straight through, and the container is fixed to
        // MPEG-TS.
        return new CodecFilterMediaWriter(writerId, MediaContainer.MPEG_TS, 50335757, output);
    }
}
