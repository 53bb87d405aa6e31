/*
 * Treats an array of byte slices as one sample laid end to end; write copies a window that may
 * start inside any chunk.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ChunkedMediaData extends MediaData {
	public final ByteArray[] chunks;
	private int tag;
	
	public ChunkedMediaData(int type, long timestamp, int tag, ByteArray[] data) {
		super(type, timestamp);
		this.tag = tag;
		this.chunks = data;
	}
	
	public final int size() {
		return  (int)ArrayUtil.totalLength(chunks);
	}

	public final int tag() {
		return tag;
	}

	public final InputStream read() throws IOException {
		return new ChunkedByteInput(chunks); 
	}

	/**
	 * Skips chunks that end at or before offset, writes the rest of the chunk holding it, then
	 * pins seekPos to offset so later chunks take the whole-chunk branch. With chunks of 4, 4, 4,
	 * offset 6 and length 5: the first is skipped, 2 bytes come from index 2 of the second, and 3
	 * come from the third.
	 */
	public final int write(OutputStream output, int offset, int length) throws IOException {
		int seekPos = 0, writtenPos = 0;
		for (ByteArray chunk : chunks) {
			if (seekPos < offset) {
				final int dataEnd = seekPos + chunk.length - offset;
				if (dataEnd <= 0 ) { seekPos += chunk.length; continue; }
				int sizeWritten = 0;
				output.write(chunk.array, chunk.offset + offset - seekPos, sizeWritten = Math.min(dataEnd, length - writtenPos));
				writtenPos += sizeWritten; seekPos = offset;
				if (writtenPos == length) { return length; }
			} else {
				final int chunkSize = Math.min(chunk.length, length - writtenPos);
				output.write(chunk.array, chunk.offset, chunkSize);
				if ((writtenPos += chunkSize) == length) { return length; }
			}
		}
		
		return length;
	}
}
