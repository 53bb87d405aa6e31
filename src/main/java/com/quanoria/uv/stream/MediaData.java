package com.quanoria.uv.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An abstract media data.
 */
public abstract class MediaData implements Serializable {

	/**
	 * Returns the packet tag.
	 *
	 * @return the packet tag
	 */
	public abstract int tag();

	/**
	 * Returns the size of the data in bytes.
	 *
	 * @return size of the data in bytes
	 */
	public abstract int size();

	// timestamps

	/**
	 * rtime:
	 *   relative time, -1 if undefined.
	 *
	 * timestamp:
	 *   timestamp, -1 if undefined.
	 */
	public int rtime = -1;
	public long timestamp = -1;

	/**
	 * Tells if this packet has an absolute timestamp.
	 * 
	 * @return true if rtime equals timestamp; false otherwise
	 */
	public boolean hasAbsoluteTimestamp() {
		return (rtime == timestamp);
	}

	/**
	 * Reads data from this media data.
	 *
	 * @return the read data as an input stream
	 * @throws java.io.IOException if there is an error reading the data.
	 */
	public abstract InputStream read() throws IOException;

	/**
	 * Writes data to the output.
	 *
	 * @param output output stream
	 * @param start offset
	 * @param length length to be written
	 * @return number of written bytes
	 * @throws java.io.IOException if there is an error writing the data.
	 */
	public abstract int write(OutputStream output, int start, int length) throws IOException;

	/**
	 * Constructs with undefined (-1) timestamps.
	 */
	public MediaData() {
	}

	/**
	 * @param rtime relative time
	 */
	public MediaData(final int rtime) {
		this.rtime = rtime;
	}

	/**
	 * @param rtime	relative time
	 * @param timestamp timestamp
	 */
	public MediaData(final int rtime, final long timestamp) {
		this.rtime = rtime;
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return new StringBuilder("MediaData [")
			.append(size()).append(" ")
			.append(rtime).append(" ")
			.append(timestamp).append("]")
			.toString();
	}

}
