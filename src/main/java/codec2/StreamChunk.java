/*
 * Records a byte range of a seekable stream as an offset and a length, and reads that range into
 * an array. open takes the offset from the current position of the stream that
 * SliceInputStream.unwrap returns. readChunkBytes seeks to the offset and reads the whole range;
 * readPreservingPosition then seeks back to where the stream was.
 */
package codec2;

import java.io.EOFException;
import java.io.IOException;

public final class StreamChunk
{
	public final SeekableInputStream stream;
	public final long offset, length;

	public static StreamChunk open(SeekableInputStream in, long length) throws IOException {
		return new StreamChunk(SliceInputStream.unwrap(in), length);
	}
	
	public static byte[] readPreservingPosition(StreamChunk c) throws IOException {
		final long pos = c.stream.position();
		try {
			return readChunkBytes(c);
		} finally {
			// This runs in finally, so the caller's position is restored even when the read
			// throws.
			c.stream.seek(pos);
		}
	}
	
	public static byte[] readChunkBytes(StreamChunk c) throws IOException {
		final byte[] out = new byte[(int) c.length];
		c.stream.seek(c.offset);
		// A short read throws EOFException instead of returning a partly filled array.
		if (c.stream.readNBytes(out, 0, out.length) < out.length) throw new EOFException();
		return out;
	}

	private StreamChunk(final SeekableInputStream stream, final long offset, final long length) {
		this.stream = stream;
		this.offset = offset;
		this.length = length;
	}
	
	private StreamChunk(final SeekableInputStream stream,                    final long length) throws IOException {
		this(stream, stream.position(), length);
	}

	/**
	 * Equality compares only offset and length, not the stream; hashCode uses the offset alone,
	 * which equal chunks always share.
	 */
	@Override
	public final boolean equals(Object o) {
		if (o == null      ) return false;
		if (o == this      ) return true;
		if (!(o instanceof StreamChunk )) return false;

		final StreamChunk p = (StreamChunk) o;
		if (this.offset != p.offset) return false;
		if (this.length != p.length) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		return (int) offset;
	}

	@Override
	public final String toString() {
		return "StreamChunk [" + offset + "," +length+ "]";
	}
}
