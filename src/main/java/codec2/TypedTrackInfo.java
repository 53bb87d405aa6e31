/*
 * Extends MediaTrackInfo with a typed payload object carried beside the base fields; the two
 * constructors differ only in whether timescale, duration and start go to the superclass.
 */
package codec2;

import com.quanoria.uv.media.core.MediaTrackInfo;

public final class TypedTrackInfo<Track> extends MediaTrackInfo {
    
    public final Track track;

    public TypedTrackInfo(final int type, final int id, final int codec, final byte[] bytes, final Track track) {
        super(type, id, codec, bytes);
        this.track = track;
    }
    
    public TypedTrackInfo(final int type, final int id, final int codec, final byte[] bytes, final long timescale, final long duration, final long start, final Track track) {
        super(type, id, codec, bytes, timescale, duration, start);
        this.track = track;
    }
    
}
