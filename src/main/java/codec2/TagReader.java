package codec2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives the FLV tags read by BaseMath.readFlvTag, with the stream at the start of the tag data.
 */
public abstract class TagReader {
    public abstract void readTag(int type, int tagDataSize, long time, int streamId, InputStream in) throws IOException;
}
