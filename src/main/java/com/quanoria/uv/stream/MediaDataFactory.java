package com.quanoria.uv.stream;

import com.quanoria.io.ByteArray;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import codec2.BufferOutput;
import codec2.ByteArrayMediaData;
import codec2.ByteArrays;
import codec2.ChunkedMediaData;

/**
 * A utility class for media data.
 */
public class MediaDataFactory {

	/**
	 * Creates from byte array.
	 *
	 * @param rtime rtime
	 * @param buf buffer
	 * 
	 * @return media data
	 */
	public static MediaData create(final int rtime, final byte[] buf) {
		return new ByteArrayMediaData(rtime, buf);
	}

	/**
	 * Creates from byte array.
	 *
	 * @param rtime rtime
	 * @param data byte array
	 * 
	 * @return media data
	 */
	public static MediaData create(final int rtime, final ByteArray data) {
		return new ByteArrayMediaData(rtime, data);
	}

	/**
	 * Creates from byte array and with specified timestamp.
	 * @param rtime	rtime
	 * @param timestamp timestamp
	 * @param data byte array
	 * 
	 * @return media data
	 */
	public static MediaData create(final int rtime, final long timestamp, final ByteArray data) {
		return new ByteArrayMediaData(rtime, timestamp, data);
	}

	/**
	 * Creates from byte array and with specified timestamp.
	 * @param rtime	rtime
	 * @param timestamp timestamp
	 * @param tag data tag
	 * @param data byte array
	 * 
	 * @return media data
	 */
	public static MediaData create(final int rtime, final long timestamp, final int tag, final ByteArray data) {
		return new ByteArrayMediaData(rtime, timestamp, tag, data);
	}

	/**
	 * Creates from byte arrays and with specified timestamp.
	 * @param rtime	rtime
	 * @param timestamp timestamp
	 * @param tag data tag
	 * @param chunks byte array chunks
	 * 
	 * @return media data
	 */
	public static MediaData create(final int rtime, final long timestamp, final int tag, final ByteArray[] chunks) {
		return new ChunkedMediaData(rtime, timestamp, tag, chunks);
	}

	/**
	 * Creates from byte array chunks and with specified timestamp.
	 * @param rtime	rtime
	 * @param timestamp timestamp
	 * @param tag data tag
	 * @param chunks byte array chunks
	 * 
	 * @return media data
	 */
	public static MediaData create(final int rtime, final long timestamp, final int tag, final List<ByteArray> chunks) {
		return create(rtime, timestamp, tag, (chunks.toArray(new ByteArray[chunks.size()])));
	}

	/**
	 * Creates from a byte array prepended to the source media data.
	 * @param data byte array
	 * @param mediaData source media data
	 * 
	 * @return media data
	 */
	public static MediaData create(final ByteArray data, final MediaData mediaData) {
		return create(mediaData.tag(), data, mediaData);
	}

	/**
	 * Creates from a byte array prepended to the source media data.
	 * @param tag data tag
	 * @param data byte array
	 * @param mediaData source media data
	 * 
	 * @return media data
	 */
	public static MediaData create(final int tag, final ByteArray data, final MediaData mediaData) {
		if (mediaData instanceof ByteArrayMediaData) {
			final ByteArrayMediaData bad = (ByteArrayMediaData) mediaData;
			return new ChunkedMediaData(bad.rtime, bad.timestamp, tag, new ByteArray[] {data, bad.data});
		} else if (mediaData instanceof ChunkedMediaData) {
			final ChunkedMediaData cmd = (ChunkedMediaData) mediaData;
			final ByteArray[] chunks = new ByteArray[cmd.chunks.length + 1];
			chunks[0] = data;
			System.arraycopy(cmd.chunks, 0, chunks, 1, cmd.chunks.length);
			return new ChunkedMediaData(cmd.rtime, cmd.timestamp, tag, chunks);
		} else {
			return new ChunkedMediaData(mediaData.rtime, mediaData.timestamp, tag, new ByteArray[] {data, getMediaDataPayload(mediaData)});
		}
	}

	/**
	 * Checks whether or not two media data has the same content.
	 * @param mdataA media data
	 * @param mdataB media data
	 * 
	 * @return true if two media data are equal; false otherwise
	 */
	public static boolean equals(final MediaData mdataA, final MediaData mdataB) {
		if (mdataA.size() != mdataB.size()) {
			return false;
		}
		final ByteArray dataA = getMediaDataPayload(mdataA);
		final ByteArray dataB = getMediaDataPayload(mdataB);
		return dataA.equals(dataB);
	}

	/**
	 * Checks whether or not two media data packet arrays have the same content.
	 * @param datasA media data
	 * @param datasB media data
	 * 
	 * @return true if two media data packet arrays are equal; false otherwise
	 */
	public static boolean equals(final MediaData[] datasA, final MediaData[] datasB) {
		if (datasA.length != datasB.length) {
			return false;
		}
		for (int i = 0;  i < datasA.length;  i++) {
			if (!equals(datasA[i], datasB[i])) {
				return false;
			}
		}
		return true;
	}

	// -------------- compare the content ------------------

	/**
	 * Checks whether or not two MediaData packet arrays have the same content.
	 * @param datasA media data packets
	 * @param datasB media data packets
	 * 
	 * @return true if the concatenated payloads are equal; false otherwise
	 */
	public static boolean equalsContent(final MediaData[] datasA, final MediaData[] datasB) {
		if (size(datasA) != size(datasB)) {
			return false;
		}
		final String a = toHexString(datasA);
		final String b = toHexString(datasB);
		return (a.equalsIgnoreCase(b));
	}

	/**
	 * Fetches payload of the media data, in form of a byte array.
	 * @param mediaData pkt
	 * 
	 * @return buffer byte array
	 */
	public static ByteArray getMediaDataPayload(final MediaData mediaData) {
		return getMediaDataPayload(mediaData, null, 0);
	}

	/**
	 * Fetches payload of the media data, into the given byte array.
	 * @param mediaData pkt
	 * @param dst byte array
	 * @param dstOffset byte offset
	 * 
	 * @return shortcut to byte array, offset and length of payload
	 */
	public static ByteArray getMediaDataPayload(final MediaData mediaData,
																							final byte[] dst, 
																							final int dstOffset) {
		if (mediaData instanceof ByteArrayMediaData) {
			final ByteArrayMediaData pkt = (ByteArrayMediaData) mediaData;
			return pkt.data;
		} else {
			final int length = mediaData.size();
			byte[] data = dst;
			int ofs = dstOffset;
			if (data == null || (data != null && ofs+length >= data.length)) {
				data = new byte[4 + length];
				ofs = 0;
			}
			try {
				final InputStream is = mediaData.read();
				if (is.readNBytes(data, ofs, length) < length) {
					throw new EOFException();
				}
			} catch (Throwable ioe) {
				throw new IllegalStateException("Cannot read media data", ioe);
			}
			return new ByteArray(data, ofs, length);
		}
	}

	/**
	 * Fetches payload of the media data, into the given byte array.
	 * @param mediaData pkt
	 * @param start from offset
	 * @param length expected length
	 * @param dst byte array
	 * @param dstOffset byte offset
	 * 
	 * @return shortcut to byte array, offset and length of payload
	 */
	public static ByteArray getMediaDataPayload(final MediaData mediaData,
																							final int start,
																							final int length,
																							final byte[] dst,
																							final int dstOffset) {
		final int logicalLength = Math.max(0, Math.min(length, mediaData.size() - start));
		byte[] data = dst;
		int ofs = dstOffset;
		if (data == null ||
			(data != null && ofs + logicalLength >= data.length)) {
			data = new byte[4 + logicalLength];
			ofs = 0;
		}
		if (mediaData instanceof ByteArrayMediaData) {
			final ByteArrayMediaData pkt = (ByteArrayMediaData) mediaData;
			System.arraycopy(pkt.data.array, pkt.data.offset+start, data, ofs, logicalLength);
		} else {
			try {
				final OutputStream os = new BufferOutput(data, ofs);
				mediaData.write(os, start, logicalLength);
			} catch (Throwable ioe) {
				throw new IllegalStateException("Cannot read media data", ioe);
			}
		}
		return new ByteArray(data, ofs, logicalLength);
	}

	/**
	 * Returns the total size of the media data packets.
	 * @param packets pkts
	 * 
	 * @return size
	 */
	public static long size(final MediaData[] packets) {
		long size = 0L;
		for (final MediaData pkt : packets) {
			size += pkt.size();
		}
		return size;
	}

	/**
	 * Convert byte array to hex string.
	 * @param data byte array
	 * 
	 * @return Hex as string
	 */
	public static String toHexString(final byte[] data) {
		return ByteArrays.toHex(data);
	}

	/**
	 * Convert byte array to hex string.
	 * @param data byte array
	 * 
	 * @return Hex as string
	 */
	public static String toHexString(final ByteArray data) {
		return ByteArrays.toHex(data);
	}

	/**
	 * Convert MediaData packet to hex string.
	 * @param pkt MediaData packet
	 * 
	 * @return Hex as string
	 */
	public static String toHexString(final MediaData pkt) {
		final ByteArray data = getMediaDataPayload(pkt);
		return ByteArrays.toHex(data);
	}

	/**
	 * Convert MediaData packet array to hex string.
	 * @param pkts media data packets
	 * 
	 * @return Hex string
	 */
	public static String toHexString(final MediaData[] pkts) {
		final StringBuilder sb = new StringBuilder();
		for (final MediaData pkt : pkts) {
			sb.append(ByteArrays.toHex(getMediaDataPayload(pkt)));
		}
		return sb.toString();
	}

	/**
	 * Copies the media data payload into a new media data.
	 * @param mdata source media data
	 * @return the copy
	 */
	public static MediaData copy(final MediaData mdata) {
		final ByteArray mdpl = getMediaDataPayload(mdata, 0, mdata.size(), null, 0);
		return create(mdata.rtime, mdata.timestamp, mdpl);
	}

	protected MediaDataFactory() {
		// no code
	}

}
