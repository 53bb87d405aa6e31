package codec2;

import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an H.264 Annex B elementary stream, as H265Writer does for H.265.
 */
public final class H264Writer {

    private H264Writer() {
    }

    public static IMediaWriter createWriter(String name, OutputStream dst) throws IOException {
        return H265Writer.create(name, MediaContainer.H264, 18837176, dst);
    }
}
