/*
 * Gives every IMediaStreamReader operation an inert default, so a subclass overrides only the
 * calls it supports: invoke hands any method name to IMedia.Method.throwMethodIsNotSupported, open
 * and close do nothing, and the id, container, sample iterator and both sample reads return null.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaStreamReader;
import com.quanoria.uv.media.core.IRemoteAccess;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Iterator;

public abstract class AbstractMediaStreamReader implements IMediaStreamReader {
    
    @Override
    public Object invoke(final String method, final Object... args) throws Exception {
        // Whatever throwMethodIsNotSupported produces is returned as is, so a subclass that adds
        // methods must override invoke.
        return IMedia.Method.throwMethodIsNotSupported(method);
    }
    
    @Override
    public String id() {
        return null;
    }
    
    @Override
    public MediaContainer getContainer() {
        return null;
    }
    
    @Override
    public void open(final IRemoteAccess.IListener listener) {
    }
    
    @Override
    public void close(final String reason) {
    }
    
    @Override
    public Iterator<IMedia.ITrackSample> getTrackSamples(final MediaTrackInfo track, final long timestamp) {
        return null;
    }
    
    @Override
    public MediaData readTrackSample(final IMedia.ITrackSample sample) throws IOException {
        return null;
    }
    
    @Override
    public ByteArray readTrackSample(final IMedia.ITrackSample sample, final byte[] buf, final int offset) throws IOException {
        return null;
    }
}
