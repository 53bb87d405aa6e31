package codec2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream whose byte position can be read and set.
 */
public abstract class SeekableOutputStream
extends OutputStream
{

/**
 * Returns the position in bytes.
 *
 * @return current position
 * @throws IOException
 */

public abstract long position() throws IOException;

public abstract void seek(long pos) throws IOException;

}
