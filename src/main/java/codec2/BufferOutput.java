/*
 * Writes bytes into a caller-supplied array from an offset on. One cursor moves after every write,
 * and since the array never grows, going past its end throws IndexOutOfBoundsException.
 */
package codec2;

import java.io.OutputStream;

/**
 * An OutputStream that writes into an array from an offset on.
 */
public final class BufferOutput extends OutputStream {

    private final byte[] buffer;
    private int position;

    public BufferOutput(final byte[] buffer, final int offset) {
        this.buffer = buffer;
        this.position = offset;
    }

    @Override
    public void write(final int b) {
        this.buffer[this.position++] = (byte) b;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
        System.arraycopy(b, off, this.buffer, this.position, len);
        this.position += len;
    }

}
