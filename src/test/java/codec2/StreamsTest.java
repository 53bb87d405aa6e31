/*
 * Exercises the package's stream classes against known byte patterns: a buffered seekable file
 * reader, a seekable view of part of an array, a reader that joins several array pieces, an
 * array-backed writer, and a seekable file writer. Each test checks positions, counts and
 * end-of-data results, not just the bytes returned.
 */
package codec2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quanoria.io.ByteArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsTest {

    @TempDir
    File dir;

    /**
     * Byte i holds i * 7 cast to byte, so 40 gives 280, stored as 24. Neighbouring bytes differ,
     * so a read from the wrong offset changes the result.
     */
    private static byte[] counting(final int n) {
        final byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    @Test
    void fileStreamReadsAndSeeksAcrossItsBufferEdge() throws IOException {
        final byte[] data = counting(100);
        final File file = new File(dir, "d.bin");
        Files.write(file.toPath(), data);
        try (FileSeekableInputStream in = new FileSeekableInputStream(file, new byte[16])) {
            final byte[] got = new byte[20];
            // With a 16-byte buffer, reading 20 bytes from offset 10 needs more than one buffer
            // fill.
            in.seek(10);
            assertEquals(20, in.read(got));
            assertArrayEquals(Arrays.copyOfRange(data, 10, 30), got);
            assertEquals(30, in.position());
            assertEquals(70, in.available());
            in.seek(5);
            assertEquals(data[5] & 0xFF, in.read());
            // Reading one byte after seek(5) leaves the position at 6, so only 100 - 6 = 94 bytes
            // can be skipped.
            assertEquals(94, in.skip(1000));
            assertEquals(-1, in.read());
            assertEquals(-1, in.read(got, 0, 4));
            assertEquals(0, in.available());
        }
    }

    @Test
    void byteArrayInputIsASeekableViewOfItsRange() throws IOException {
        final byte[] data = counting(10);
        // The view covers data[2] to data[7], and seek offsets count from data[2].
        final ByteArrayInput in = new ByteArrayInput(new ByteArray(data, 2, 6));
        final byte[] got = new byte[8];
        assertEquals(6, in.read(got));
        assertArrayEquals(Arrays.copyOfRange(data, 2, 8), Arrays.copyOf(got, 6));
        assertEquals(-1, in.read());
        // Offset 4 in the view is data[6]; reading it leaves 6 - 5 = 1 byte available.
        in.seek(4);
        assertEquals(data[6] & 0xFF, in.read());
        assertEquals(1, in.available());
        assertThrows(IllegalArgumentException.class, () -> in.seek(7));
    }

    @Test
    void chunkedInputAndBufferOutputJoinTheirParts() throws IOException {
        final byte[] data = counting(12);
        // The empty middle piece checks that a zero-length part adds nothing and does not end the
        // stream early.
        final InputStream in = new ChunkedByteInput(new ByteArray[] {
            new ByteArray(data, 0, 5), new ByteArray(data, 5, 0), new ByteArray(data, 5, 7) });
        assertEquals(12, in.available());
        final byte[] got = new byte[14];
        // Writing starts at offset 2, so the 12 bytes fill got[2..13] and the first two bytes stay
        // zero.
        final BufferOutput out = new BufferOutput(got, 2);
        in.transferTo(out);
        assertArrayEquals(data, Arrays.copyOfRange(got, 2, 14));
        assertEquals(-1, in.read());
    }

    @Test
    void randomAccessOutputTruncatesAndPatches() throws IOException {
        final File file = new File(dir, "o.bin");
        Files.write(file.toPath(), counting(50));
        try (RandomAccessFileOutput out = new RandomAccessFileOutput(file, (byte) 0)) {
            out.write(new byte[] { 1, 2, 3, 4 });
            out.seek(1);
            out.write(9);
            out.seek(4);
            out.write(5);
        }
        // The 50-byte file ends up 5 bytes long, the highest offset written plus one.
        assertArrayEquals(new byte[] { 1, 9, 3, 4, 5 }, Files.readAllBytes(file.toPath()));
    }

}
