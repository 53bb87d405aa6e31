/*
 * Wraps one contiguous byte slice as a media sample: size is its length, read streams it, and
 * write copies a window of it to an output.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteArrayMediaData extends MediaData {
	public final ByteArray data;
	private int tag;
	
	/**
	 * The tag defaults to the slice's first byte as an unsigned value 0-255, so a byte must exist
	 * at data.offset; the four-argument constructor takes the tag as given instead.
	 */
	public ByteArrayMediaData(int type, ByteArray data) {
		super(type);
		this.data = data;
		this.tag = 0x00ff & data.array[data.offset];
	}
	
	public ByteArrayMediaData(int type, byte[] bytes) {
		this(type, new ByteArray(bytes));
	}
	
	public ByteArrayMediaData(int type, long timestamp, ByteArray data) {
		super(type, timestamp);
		this.data = data;
		this.tag = 0x00ff & data.array[data.offset];
	}
	
	public ByteArrayMediaData(int type, long timestamp, int tag, ByteArray data) {
		super(type, timestamp);
		this.data = data;
		this.tag = tag;
	}
	
	public final int size() {
		return  data.length;
	}

	public final int tag() {
		return tag;
	}

	public final InputStream read() throws IOException {
		return new ByteArrayInput(data); 
	}

	public final int write(OutputStream output, int offset, int length) throws IOException {
		final int chunk = Math.min(data.length - offset, length);
		output.write(data.array, data.offset + offset, chunk);
		
		return chunk;
	}
}
