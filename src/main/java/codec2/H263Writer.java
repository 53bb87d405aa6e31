package codec2;

import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an H.263 elementary stream: the pictures one after another.
 */
public final class H263Writer {

    private H263Writer() {
    }

    public static IMediaWriter createWriter(String name, OutputStream dst) throws IOException {
        return new CodecFilterMediaWriter(name, MediaContainer.H263, 18837175, dst);
    }
}
