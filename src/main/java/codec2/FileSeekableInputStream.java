/*
 * Reads a file at a logical position that seek and skip move freely. It fills a fixed byte array
 * with one file read whenever the position leaves the window of bytes the array holds. The window
 * runs from bufferStart for bufferLength bytes; it starts empty, so the first read loads it, and
 * seeking back into it needs no file access.
 */
package codec2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A SeekableInputStream over a file, read through a buffer.
 */
public final class FileSeekableInputStream extends SeekableInputStream {

    private final RandomAccessFile file;
    private final long length;
    private final byte[] buffer;
    private long bufferStart;  // file position of buffer[0]
    private int bufferLength;  // valid bytes in buffer
    private long position;

    /** The flags byte is reserved; callers pass 0. */
    public FileSeekableInputStream(final File file, final byte flags) throws IOException {
        this(file, new byte[64 * 1024]);
    }

    /** Reads through the caller's buffer. */
    public FileSeekableInputStream(final File file, final byte[] buffer) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        this.length = this.file.length();
        this.buffer = buffer;
    }

    @Override
    public long position() {
        return this.position;
    }

    @Override
    public void seek(final long pos) throws IOException {
        if (pos < 0) {
            throw new IOException("Negative position " + pos);
        }
        // Only the logical position moves; a position past the end is kept, and reads there then
        // answer end of stream because fill returns false.
        this.position = pos;
    }

    @Override
    public int available() {
        return clampToInt(Math.max(0, this.length - this.position));
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return this.buffer[(int) (this.position++ - this.bufferStart)] & 0xFF;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int done = 0;
        while (done < len && fill()) {
            final int at = (int) (this.position - this.bufferStart);
            final int n = Math.min(len - done, this.bufferLength - at);
            System.arraycopy(this.buffer, at, b, off + done, n);
            this.position += n;
            done += n;
        }
        // Returns -1 only when no byte was copied, so a request that reaches the end part way
        // answers the partial count.
        return done == 0 ? -1 : done;
    }

    @Override
    public long skip(final long n) {
        // Clamped to the bytes left, so a negative n, or a position at or past the end, skips 0.
        final long skipped = Math.max(0, Math.min(n, this.length - this.position));
        this.position += skipped;
        return skipped;
    }

    @Override
    public void close() throws IOException {
        this.file.close();
    }

    /** Makes the buffer hold the byte at position; false at the end of the file. */
    private boolean fill() throws IOException {
        if (this.position >= this.length) {
            return false;
        }
        // Reloads only when the position is outside the window: with a 64 KiB buffer loaded at 0,
        // position 70000 seeks the file to 70000 and reads up to 65536 bytes from there.
        if (this.position < this.bufferStart || this.position >= this.bufferStart + this.bufferLength) {
            this.file.seek(this.position);
            this.bufferStart = this.position;
            this.bufferLength = Math.max(0, this.file.read(this.buffer, 0, this.buffer.length));
        }
        return this.bufferLength > 0;
    }

}
