/*
 * Writes a file through RandomAccessFile, starting at zero length and allowing seeks back to patch
 * earlier bytes.
 */
package codec2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A SeekableOutputStream that writes a file from empty.
 */
public final class RandomAccessFileOutput extends SeekableOutputStream {

    private final RandomAccessFile file;

    /** The flags byte is reserved; callers pass 0. */
    public RandomAccessFileOutput(final File file, final byte flags) throws IOException {
        // Mode "rw" creates the file when it does not exist.
        this.file = new RandomAccessFile(file, "rw");
        // Truncation discards any earlier content, so the output holds only what this stream
        // writes.
        this.file.setLength(0);
    }

    @Override
    public long position() throws IOException {
        return this.file.getFilePointer();
    }

    @Override
    public void seek(final long pos) throws IOException {
        // Seeking past the end and then writing extends the file.
        this.file.seek(pos);
    }

    @Override
    public void write(final int b) throws IOException {
        this.file.write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        this.file.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        this.file.close();
    }

}
