package codec2;

/**
 * The 9-byte FLV file header: version, whether audio and video tags are present, and the offset
 * of the first tag's previous-size field.
 */
public final class FlvHeader {
    public final int version;
    public final boolean audio;
    public final boolean video;
    public final long dataOffset;

    public FlvHeader() {
        this(1, true, true, 9);
    }

    public FlvHeader(int version, boolean audio, boolean video, long dataOffset) {
        this.version = version;
        this.audio = audio;
        this.video = video;
        this.dataOffset = dataOffset;
    }
}
