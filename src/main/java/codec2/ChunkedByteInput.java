/*
 * Joins an array of ByteArray views into one InputStream. The chunk index and the offset into that
 * chunk together form the cursor, and only read moves it, carrying a request across chunk
 * boundaries.
 */
package codec2;

import com.quanoria.io.ByteArray;

import java.io.InputStream;

/**
 * Reads a sequence of ByteArrays as one stream.
 */
public final class ChunkedByteInput extends InputStream {

    private final ByteArray[] chunks;
    private int chunk;
    private int offset;  // within chunks[chunk]

    public ChunkedByteInput(final ByteArray[] chunks) {
        this.chunks = chunks;
    }

    @Override
    public int read() {
        final byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        if (len == 0) {
            return 0;
        }
        int done = 0;
        while (done < len && this.chunk < this.chunks.length) {
            final ByteArray c = this.chunks[this.chunk];
            // Copies what the current chunk still holds. With chunks of 3 and 5 bytes and len 6,
            // it copies 3, moves to chunk 1, then copies 3 more.
            final int n = Math.min(len - done, c.length - this.offset);
            System.arraycopy(c.array, c.offset + this.offset, b, off + done, n);
            done += n;
            if ((this.offset += n) == c.length) {
                this.chunk++;
                this.offset = 0;
            }
        }
        return done == 0 ? -1 : done;
    }

    @Override
    public int available() {
        // Starting from minus the offset means the current chunk counts only its unread bytes.
        long n = -this.offset;
        for (int i = this.chunk; i < this.chunks.length; i++) {
            n += this.chunks[i].length;
        }
        return (int) n;
    }

}
