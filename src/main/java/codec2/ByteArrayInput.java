/*
 * Reads a ByteArray view as a seekable byte stream. One int cursor, counted from the view's
 * offset, is shared by read, skip, seek, mark and reset, and available reports the bytes after it.
 */
package codec2;

import com.quanoria.io.ByteArray;

/**
 * A SeekableInputStream over the bytes of a ByteArray view; positions count from the view's
 * start.
 */
public final class ByteArrayInput extends SeekableInputStream {

    private final ByteArray data;
    private int position;
    private int mark;

    public ByteArrayInput(final ByteArray data) {
        this.data = data;
    }

    @Override
    public long position() {
        return this.position;
    }

    @Override
    public void seek(final long pos) {
        checkPosition(pos, (long) this.data.length + 1);
        this.position = (int) pos;
    }

    @Override
    public int available() {
        return this.data.length - this.position;
    }

    @Override
    public int read() {
        // The 0xFF mask returns bytes 128 to 255 as positive values, which keeps -1 free to mean
        // end of stream.
        return this.position < this.data.length ? this.data.array[this.data.offset + this.position++] & 0xFF : -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        // A zero-length request returns 0 even at the end, and only a nonzero request there gives
        // -1.
        if (len == 0) {
            return 0;
        }
        final int n = Math.min(len, available());
        if (n <= 0) {
            return -1;
        }
        System.arraycopy(this.data.array, this.data.offset + this.position, b, off, n);
        this.position += n;
        return n;
    }

    @Override
    public long skip(final long n) {
        // Clamps the skip to between 0 and available(): with 4 bytes left, skip(10) returns 4 and
        // skip(-2) returns 0.
        final int skipped = (int) Math.max(0, Math.min(n, available()));
        this.position += skipped;
        return skipped;
    }

    @Override
    public synchronized void mark(final int readLimit) {
        this.mark = this.position;
    }

    @Override
    public synchronized void reset() {
        this.position = this.mark;
    }

}
