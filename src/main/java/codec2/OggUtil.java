package codec2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provide utility methods for parsing Ogg packets of a stream.
 */
public final class OggUtil
{
	// format magics
	public static final byte[] oggMagic       = { 'O', 'g', 'g', 'S' };
	public static final byte[] opusHeadMagic  = { 'O', 'p', 'u', 's', 'H', 'e', 'a', 'd' };
	public static final byte[] speexHeadMagic = { 'S', 'p', 'e', 'e', 'x', ' ', ' ', ' ' };
	public static final byte[] theoraHeadMagic = CodecUtil.THEORA_HEADER;
	public static final byte[] vp8Magic       = BitReader.VP8_MAGIC;
	private static byte[] videoMagic = { 'v', 'i', 'd', 'e', 'o' };
	
	private static final int[] crcTable;
	static {
		// initialize the CRC value lookup table
		final int[] table = new int[256];
		// Builds the table for the MSB-first CRC-32 with polynomial 0x04c11db7 that Ogg pages use;
		// entries are not bit-reflected.
		for (int i = 0, k, r; i < 256; i++) {
			r = i << 24;
			for (k = 0; k < 8; k++) {
				r = (r & 0x80000000) != 0
					? (r << 1) ^ 0x04c11db7
					: (r << 1);
			}
			table[i] = r;
		}
		crcTable = table;
	}

	public final static class OggPageHeader
	{
		public final int    headerType;
		public final long   granule;
		public final int    serial;
		public final int[] segmentSizes;

		public OggPageHeader(int headerType, long granule, int serial, int[] segmentSizes) {
			this.headerType = headerType;
			this.granule = granule;
			this.serial = serial;
			this.segmentSizes = segmentSizes;
		}
	}

	public final static class OggPage
	{
		private long startOffset;
		public final int[] segmentSizes;
		public final long dataOffset;
		public final int  dataLength;
		public final boolean continued;

		/**
		 * @param   startOffset     position where the first packet starts
		 * @param   segmentSizes    lengths of packets in this page
		 * @param   dataOffset      start position of packet data in Ogg stream
		 * @param   dataLength      length of packet data
		 * @param   continued       true if packet started but not ended in this page
		 */
		public OggPage(long startOffset, int[] segmentSizes, long dataOffset, int dataLength, boolean continued) {
			this.startOffset = startOffset;
			this.segmentSizes = segmentSizes;
			this.dataOffset = dataOffset;
			this.dataLength = dataLength;
			this.continued = continued;
		}
		
		public final int countNewPackets(OggPage prevPage) {
			// A page continuing a packet from prevPage starts with that packet's tail, which is
			// not a new packet.
			return segmentSizes.length - (prevPage != null && prevPage.continued ? 1 : 0);
		}

		public final long getEndOffset() {
			return dataOffset + dataLength;
		}
		
		/**
		 * packetAt may not exceed segmentSizes.length.
		 */
		public final long getPositionAt(int packetAt) {
			long offset = startOffset;
			for (int i = 0; i < packetAt; i++)
				offset += segmentSizes[i];
			return offset;
		}
	}
	
	/**
	 * Detect Ogg page format by first 8 bytes.
	 */
	public static int detectFormat(final byte[] header) {
		// header must hold at least 8 bytes. Opus and Speex identifiers start at byte 0, while the
		// video identifiers are checked from byte 1 because the first byte precedes them. Returns
		// -1 when nothing matches.
		switch (header[0]) {
			case 'O':
				if (   ByteArrays.indexOf(opusHeadMagic,   header, 0, 8) >= 0) return 3940899;
				break;
			case 'S':
				if (   ByteArrays.indexOf(speexHeadMagic,  header, 0, 8) >= 0) return 4780311;
				break;
		}
		switch (header[1]) {
			case 't':
				if (   ByteArrays.indexOf(theoraHeadMagic, header, 1, 7) >= 0) return 21786894;
				break;
			case 'v':
				if (   ByteArrays.indexOf(vp8Magic,        header, 1, 7) >= 0) return 4780312;
				// VP8 is tested first, so the generic video match applies only when that fails.
				if (   ByteArrays.indexOf(videoMagic,      header, 1, 7) >= 0) return 16777216;
				break;
		}

		return -1;
	}
	
	/**
	 * Read packet lacing information into given array in page header.
	 * 
	 * @param sizes  array of packet sizes to update
	 * @param in     stream to read lacing values from
	 * @param trim   true to drop unused trailing entries
	 * 
	 * @return adjusted sizes array
	 * 
	 * @throws java.io.IOException if embedded stream I/O fails
	 */
	public static int[] readLacing(int[] sizes, final InputStream in, final boolean trim) throws IOException
	{
		boolean actual = false;
		
		int segs = 0,
			size;

		// sizes must start zeroed because lacing values are added in. A 255 value continues the
		// same packet, so lacing 255,45,10 gives {300,10}. A packet totalling 0 is not counted,
		// and its slot is reused by the next one.
		for (int i = 0; i < sizes.length; i++) {
			// read and update current packet length
			size = in.read();
			sizes[segs] += size;
			
			if (size < 255) {
				// if we have positive length we have packet data
				if (sizes[segs] > 0)
					segs++;
				actual = false;
				
			} else {
				// don't increment segment counter if length is 255
				// (next iteration index added to this one)
				actual = true;
			}
		}
		// Untrimmed, entries past the packet count stay zero.
		if (!trim) return sizes;

		// trim the array of extra empty entries and copy values
		final int actualLength = segs + (actual ? 1 : 0);
		if (actualLength < sizes.length) {
			final int[] actualSizes = new int[actualLength];
			System.arraycopy(sizes, 0, actualSizes, 0, actualSizes.length);
			sizes = actualSizes;
		}
		
		return sizes;
	}
	
	/**
	 * Read Ogg page header from given stream.
	 * @param in   stream positioned after the capture pattern
	 * @return     read header
	 * @throws java.io.IOException if stream I/O fails
	 */
	public static OggPageHeader readPageHeader(final InputStream in) throws IOException
	{
		in.read();                                  // stream structure version

		final int   headerType  = in.read();
		final long  granule     = BinaryIo.readLongLE(in);   // granule_position
		final int   serial      = BinaryIo.readIntLE (in);   // stream_serial_number
		// Sequence number and checksum are read only to advance the stream; their values are
		// dropped.
		BinaryIo.readIntLE (in);   // page_sequence_no
		BinaryIo.readIntLE (in);   // checksum

		// The lacing table length is the next byte. The new array starts zeroed, as readLacing
		// requires.
		final int[] sizes       = readLacing(new int[in.read()], in, true);
		
		return new OggPageHeader(headerType, granule, serial, sizes);
	}
	
	/**
	 * Generate Ogg page header into given byte buffer.
	 *
	 * @param buf         target buffer, must be at-least 282 (27 bytes header + 255 bytes lacing table) bytes long!
	 * @param headerType  page header type flag
	 * @param granule     granule (timestamp)
	 * @param serial      Ogg stream serial ID
	 * @param page_seq    page sequence number
	 * @param segSizes    Ogg packet sizes to put as lacing
	 * @param segCount    number of packet sizes to use
	 * @return            header length without the capture pattern
	 */
	public static int buildPageHeader(byte[] buf, int headerType, long granule, int serial, int page_seq, int[] segSizes, int segCount)
	{
		// fill Ogg page fields after the capture pattern
		buf[4]       = 0;
		// Bytes 0 to 3 are not written here. Byte 4, the version, is always 0.
		buf[5]       = (byte) headerType;
		BinaryIo.writeLongLE  (buf,  6,  granule);
		BinaryIo.writeIntLE   (buf, 14,  serial);
		BinaryIo.writeIntLE   (buf, 18,  page_seq);
		BinaryIo.writeIntLE   (buf, 22,  0         ); // checksum field is zero for now

		int bufPos    = 27;
		int[] sizes   = segSizes;
		byte[] buffer = buf;
		int size;

		// Lacing values across all packets must total at most 255 to fit buf[26] and the 282-byte
		// buffer. A size that is an exact multiple of 255 still ends with a 0 value, e.g. 510
		// gives 255,255,0.
		for (int i = 0, fullSize, delta; i < segCount; i++) {
			size     = sizes[i];
			fullSize = size / 0xff;														//  if packet is 300 bytes for example
			delta    = size - (fullSize * 0xff);										//  two lacing values are written
																						//	 255 and 45

			if (fullSize > 0) {
				for (int j = 0; j < fullSize; j++) {
					buffer[bufPos++] = (byte)  0xff;
				}
			}

			buffer[bufPos++]     = (byte) delta;
		}

		buf[26] = (byte) (bufPos - 27);													// set segment count
		// Equals 23 plus the lacing count; two lacing values give 25.
		return 26 + (1 + (buf[26] & 0xff)) - 4;					// fixed header fields + lacing table length, without capture pattern
	}

	/**
	 * Write the given value into the checksum field (offset 22) of an Ogg page header.
	 * @param buf   buffer holding the Ogg page header
	 * @param checksum value to write
	 */
	public static void setPageChecksum(byte[] buf, int checksum)
	{
		// this field has constant offset
		BinaryIo.writeIntLE(buf, 22, checksum);
	}

	/**
	 * Update CRC value for Ogg stream block.
	 * @param crc    current CRC value
	 * @param data   array contains data to CRC
	 * @param count  number of bytes to process
	 * @return CRC 32-bit integer
	 */

	public static int updateCrc(int crc, byte[] data, int count) {
		// Processes bytes MSB first to match the table. For an Ogg page, start from 0 over the
		// whole page with the checksum field zeroed, and apply no final XOR.
		for (int i = 0; i < count; i++)
			crc = (crc << 8) ^ crcTable[(crc >>> 24) ^ (data[i] & 0xff)];
		return crc;
	}
}
