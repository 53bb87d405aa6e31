/*
 * Reads and writes EBML element trees as Matroska uses them. Parsing runs from parseElements
 * through parseElementsWith and parseElement, which decode each ID and size vint and look the ID
 * up in MatroskaIds.DEFAULT_ELEMENTS. They recurse into elements with children and read leaf
 * payloads with readValue, consulting an ElementListener at each step. Writing runs the other way:
 * valueSize computes payload sizes bottom-up and writeElement emits ID, size vint and payload into
 * a caller-sized byte array. The vint tables built at class load serve both directions, and
 * codecFromId and buildTracks translate between CodecID strings and integer codec ids.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.media.core.VideoTrackInfo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public final class MatroskaEbml {

	/* Matroska / EBML utilities */

	private static final int[] vintDecodeTable;

	/**
	 * Entry n is 2^(7(n+1)) - 1. vintLength compares with strict less-than, so the all-ones value
	 * of a width is never chosen for a size.
	 */
	private static final long[] vintMaxValues = new long[] {0x7F, 0x3FFF, 0x1FFFFF, 0xFFFFFFF, 0x7FFFFFFFFL, 0x3FFFFFFFFFFL, 0x1FFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFL};

	/**
	 * Entry n is 2^(7(n+1)) for a vint with n following bytes; readEbmlLacing halves it to get the
	 * signed-delta bias.
	 */
	private static final long[] vintLimits = new long[] {1L << 7, 1L << (7 + 7), 1L << (7 * 3), 1L << (7 * 4), 1L << (7 * 5), 1L << (7 * 6), 1L << (7 * 7), 1L << (7 * 8)};


	static {

		vintDecodeTable = new int[256];

		// p counts the leading zero bits of i, which equals the number of bytes after the first.
		// For example, 0x81 gives p = 0 and entry 0x0100 (value 1, no more bytes), and 0x40 gives
		// p = 1 and entry 0x0001.
		for (int i = 1; i < 256; ++i) {
			int p = 0;
			for (int b = 7; b >= 0; --b)
				if ((i & 1 << b) != 0) {
					p = 7 - b;
					break;
				}

			// upper bits: value bits of the first byte, low byte: number of following bytes
			vintDecodeTable[i] = (i & (1 << 7 - p) - 1) << 8 | p;
		}
	}


	/**
	 * Decodes an ID's bytes with the length marker bit stripped, as readVint does, so
	 * ElementType.id compares directly with IDs read from a stream. For example, {0x42, 0x86}
	 * gives 0x4286 >= 0x4000, masked to 0x286. At most four bytes are consulted.
	 */
	public static int parseVintValue(final byte[] b) {

		int v = b[0] & 0xFF;

		if (v >= 0x80) // 1xxx xxxx
			return v & 0x7F;

		v = (v << 8) + (b[1] & 0xFF);

		if (v >= 0x4000) // 01xx xxxx
			return v & 0x3FFF;

		v = (v << 8) + (b[2] & 0xFF);

		if (v >= 0x200000) // 001x xxxx
			return v & 0x1FFFFF;

		v = (v << 8) + (b[3] & 0xFF);

		return v & 0xFFFFFFF; // 0001 xxxx
	}


	/**
	 * Depth-first pre-order search that checks root itself first and only descends into values
	 * that are ElementValue arrays. Returns the first match, or null.
	 */
	public static MatroskaEbml.ElementValue findElement(final ElementValue root, final ElementType filter) {

		if (root.type == filter)
			return root;

		if (!(root.value instanceof ElementValue[]))
			return null;

		for (final ElementValue element : (ElementValue[]) root.value) {
			final ElementValue result = findElement(element, filter);

			if (result != null)
				return result;
		}

		return null;
	}


	/**
	 * Reads the raw value field, so a type's defaultValue is not applied. A null or non-Number
	 * value throws inside the try and yields defaultValue.
	 */
	public static int getIntValue(final ElementValue element, final int defaultValue) {

		if (element == null)
			return defaultValue;

		try {
			return ((Number) element.value).intValue();
		} catch (final Exception e) {
			return defaultValue;
		}
	}


	/**
	 * Same rules as getIntValue, with 0 as the fallback.
	 */
	public static long getLongValue(final ElementValue element) {

		if (element == null)
			return 0L;

		try {
			return ((Number) element.value).longValue();
		} catch (final Exception e) {
			return 0L;
		}
	}


	/**
	 * A present element with a null value yields the text "null". defaultValue is returned only
	 * for a null element or if converting the value throws.
	 */
	@SuppressWarnings("boxing")
	public static String getStringValue(final ElementValue element, final String defaultValue) {

		if (element == null)
			return defaultValue;

		try {
			return "" + element.value;
		} catch (final Exception e) {
			return defaultValue;
		}
	}


	/**
	 * StreamChunk values are read through StreamChunk.readChunkBytes; any other value that is not
	 * a byte[] fails the cast and yields defaultValue.
	 */
	public static byte[] getBytesValue(final ElementValue element, final byte[] defaultValue) {

		if (element == null)
			return defaultValue;

		try {
			return element.value instanceof StreamChunk ? StreamChunk.readChunkBytes((StreamChunk) element.value) : (byte[]) element.value;
		} catch (final Exception e) {
			return defaultValue;
		}
	}


	/**
	 * Parse the root element children from a Matroska data stream.
	 *
	 * @param in the {@link SeekableInputStream} to parse.
	 * @return an array of parsed elements.
	 * @throws IOException if an I/O error occurs.
	 */
	public static ElementValue[] parseElements(final SeekableInputStream in, final ElementListener listener) throws IOException {
		// Top-level elements are parsed with no parent type.
		return parseElementsWith(in, listener, null);
	}


	/**
	 * Consumes the stream until available() reports 0, dropping the null results of unknown or
	 * skipped elements.
	 */
	private static ElementValue[] parseElementsWith(final SeekableInputStream in, final ElementListener listener, final ElementType parent) throws IOException {

		final List<MatroskaEbml.ElementValue> list = new ArrayList<>();

		while (in.available() > 0) {
			final ElementValue element = parseElement(in, listener, parent);

			if (element != null)
				list.add(element);
		}

		return list.toArray(new ElementValue[list.size()]);
	}


	/**
	 * Parse an element from a Matroska data stream.
	 *
	 * @param in the {@link SeekableInputStream} to parse.
	 * @return the parsed {@link ElementValue}, or null if the element was skipped.
	 * @throws IOException if an I/O error occurs.
	 */
	private static ElementValue parseElement(final SeekableInputStream in, final ElementListener listener, final ElementType parent) throws IOException {

		// ID and size are both vints; readVint strips the marker bit, matching ElementType.id.
		final int id = (int) readVint(in);

		final long size = MatroskaEbml.readVint(in);
		// The slice limits every read of this element's payload to size bytes.
		final SeekableInputStream elementsIn = new SliceInputStream(in, size);

		try {

			// Unknown IDs return null, and the finally block still skips their payload.
			final ElementType type = MatroskaIds.DEFAULT_ELEMENTS.get(id);

			if (type == null)
				return null;

			// dataType 1 holds child elements. When shouldParse declines, the whole subtree is
			// skipped unread by the finally block.
			if (type.dataType == 1) {
				if (!listener.shouldParse(type)) // no need to parse sub elements
					return null;

				// Children are parsed with this type as their parent, and onElementParsed fires
				// only after all of them are done.
				final ElementValue[] elements = parseElementsWith(elementsIn, listener, type);
				final ElementValue element = new ElementValue(type, elements);

				listener.onElementParsed(element);
				return element;
			}

			if (!listener.shouldParseChild(parent, type))
				return null;

			// Block payloads go to the listener with the slice positioned at their start; whatever
			// the listener leaves unread is skipped afterwards.
			if ((type == MatroskaIds.SimpleBlock) || (type == MatroskaIds.Block)) { // skip referenced / streamable data
				listener.onSkipped(elementsIn);
				return null;
			}

			if (type == MatroskaIds.Void)
				return new ElementValue(MatroskaIds.Void);

			final Object value = readValue(elementsIn, type);
			final ElementValue element = new ElementValue(type, value);

			listener.onElementValue(parent, element);
			return element;

		} finally {
			// Runs on every return path and on exceptions, leaving the outer stream at the next
			// sibling element however much of the slice was read.
			elementsIn.skip(elementsIn.available());
		}
	}


	private static Object readValue(final SeekableInputStream in, final ElementType type) throws IOException {

		// Lengths come from the slice's available(), which is the number of bytes left in this
		// element's payload.
		switch (type.dataType) {

			case 8:
				// The stored value counts nanoseconds from a base 978307200000 ms after the Java
				// epoch; dividing by 1000000 gives the milliseconds to add.
				return new Date(978307200000L + BinaryIo.readLongBE(in) / 1000000L);

			case 2:
				return BinaryIo.readBytes(in, in.available());

			case 7:
			case 6:

				final int len = in.available();

				if (len == 0)
					return "";

				// Text ends at the first zero byte or at the payload end; for example, bytes 'a',
				// 'b', 0, 'c' give "ab". dataType 7 decodes with the platform default charset,
				// dataType 6 with UTF-8.
				int length = -1;
				final byte[] buffer = BinaryIo.readBytes(in, len);

				while (++length < buffer.length)
					if (buffer[length] == 0)
						break;

				return (type.dataType == 7) ? new String(buffer, 0, length) : new String(buffer, 0, length, "UTF8");

			case 3:
				// The cast to byte sign-extends the first byte, then the remaining bytes are
				// appended big-endian. For example, 0xFF 0xFE gives (-1 << 8) + 0xFE = -2.
				final int first = in.read();
				long signed = (byte) first;
				final int ava = in.available();

				for (int i = 0; i < ava; ++i)
					signed = (signed << 8) + in.read();

				return signed;

			case 4:
				// An empty payload yields 0, and an eight-byte value with the top bit set wraps to
				// a negative long.
				long unsigned = 0;

				final int ava2 = in.available();

				for (int i = 0; i < ava2; ++i)
					unsigned = (unsigned << 8) + in.read();

				return unsigned;

			case 5:

				// A four-byte payload is a float widened to double; any other length is read as an
				// eight-byte double.
				switch (in.available()) {
					case 4:
						return (double) Float.intBitsToFloat(BinaryIo.readIntBE(in));

					default:
						return Double.longBitsToDouble(BinaryIo.readLongBE(in));
				}
		}

		// Unlisted dataType codes yield null.
		return null;
	}


	/**
	 * Read a variable-sized integer (EBML).
	 *
	 * @param in the {@link InputStream} to parse.
	 * @return the value of the integer.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long readVint(final InputStream in) throws IOException {
		return readVintWithFirstByte(in, in.read());
	}


	/**
	 * Takes a first byte that was already read, so readEbmlLacing can also inspect it. A negative
	 * first byte, or the stream ending mid-vint, throws EOFException.
	 */
	private static long readVintWithFirstByte(final InputStream in, final int first) throws IOException {

		if (first < 0)
			throw new EOFException();

		final int f = vintDecodeTable[first];
		final int l = f & 0xFF;
		final long b = f >> 8;

		long i = 0;

		for (int j = 0; j < l; ++j) {
			final int next = in.read();

			if (next < 0)
				throw new EOFException();

			i = (i << 8) + next;
		}

		// The first byte's value bits sit above the l following bytes. For example, 0x42 0x86
		// gives (2 << 8) + 0x86 = 0x286, and 0x40 0x05 gives 5.
		return (b << (l << 3)) + i;
	}


	/**
	 * Fills every entry but the last from OggUtil.readLacing; the last entry is left for the
	 * caller to set.
	 */
	public static int[] readFixedLacing(final int[] sizes, final InputStream in) throws IOException {

		final int[] lacing = OggUtil.readLacing(new int[sizes.length - 1], in, false);

		System.arraycopy(lacing, 0, sizes, 0, lacing.length);

		return sizes;
	}


	public static int[] readEbmlLacing(final int[] sizes, final InputStream in) throws IOException {

		// The first size is a plain vint; each later size is a signed delta added to the previous
		// one.
		long r = MatroskaEbml.readVint(in);

		sizes[0] = (int) r;

		final int length = sizes.length - 1;

		// Stops before the last index, which the caller must fill.
		for (int i = 1; i < length; ++i) {

			int b = in.read();
			long s = MatroskaEbml.readVintWithFirstByte(in, b);

			// Removes the bias (limit / 2) - 1 for a vint of that width. For example, a one-byte
			// value of 1 minus 63 is -62, so a previous size of 100 becomes 38.
			s -= (vintLimits[vintDecodeTable[b] & 0xFF] >> 1) - 1;
			sizes[i] = (int) (r += s);
		}

		return sizes;
	}


	/**
	 * Returns the number of payload bytes writeElement produces for this element, not counting its
	 * own ID and size field; it reads through getValue, so type defaults apply.
	 */
	public static long valueSize(final ElementValue element) {

		switch (element.type.dataType) {

			case 1:
				final Object elementValuesV = element.getValue();

				if (elementValuesV == null)
					return 0L;

				final ElementValue[] elementValues = (ElementValue[]) elementValuesV;
				long elementsSize = 0;

				for (final ElementValue v : elementValues) {

					if (v == null)
						continue;

					final long valueSize = valueSize(v);

					// 1 + vintLength is the full width of the size field, since vintLength counts
					// only the bytes after the first.
					elementsSize += v.type.idBytes.length + 1 + vintLength(valueSize) + valueSize;
				}

				return elementsSize;

			case 5:
				return 8;

			case 8:
				return 8;

			case 7:
				return ((String) element.getValue()).length();

			case 6:
				return BinaryIo.utf8Length((String) element.getValue());

			case 3:
				@SuppressWarnings("unused")
				final long signed = ((Number) element.getValue()).longValue();

				// writeElement always writes signed integers in eight bytes, so the value does not
				// affect the size.
				return 8;

			case 4:
				final long uV = ((Number) element.getValue()).longValue();

				// Unsigned values take the fewest big-endian bytes, as writeUnsignedValue writes
				// them.
				return minimumByteCount(uV);

			case 2:
				final Object byteArrayV = element.getValue();

				if (byteArrayV == null)
					return 0L;

				if (byteArrayV instanceof byte[])
					return ((byte[]) byteArrayV).length;

				if (byteArrayV instanceof ByteArray)
					return ((ByteArray) byteArrayV).length;

				break;
		}

		// Unhandled types, and binary values of any other class, count as 0.
		return 0;
	}


	/**
	 * Writes only the Void ID and a size vint chosen so that ID, size field and payload total
	 * totalSize; the payload bytes already in buffer are left as they are. For example, with a
	 * one-byte ID and totalSize 10, rest = 8, vintLength gives 0 extra bytes and the declared
	 * payload is 8.
	 */
	public static int writeVoid(final byte[] buffer, final int offset, final int totalSize) {

		int size = offset;
		size += ByteArrays.copyInto(buffer, size, MatroskaIds.Void.idBytes);
		final int rest = totalSize - (size - offset) - 1;
		final int length = vintLength(rest);
		writeVint(buffer, size, rest - length, length);

		return totalSize;
	}


	/**
	 * Writes ID, size field and payload at offset and returns the bytes written. buffer must
	 * already have room, since no bounds are checked before writing.
	 */
	public static int writeElement(final byte[] buffer, final int offset, final ElementValue element) {

		int size = offset;

		switch (element.type.dataType) {

			case 1:
				// The size comes from valueSize, which skips the same null children this loop
				// skips, so the declared size matches the bytes written.
				size += writeHeaderWithLong(buffer, size, element.type, valueSize(element));

				for (final ElementValue value : (ElementValue[]) element.getValue())
					if (value != null)
						size += writeElement(buffer, size, value);

				return size - offset;

			case 2:

				final Object byteArrayV = element.getValue();

				// A null binary value writes nothing and returns 0.
				if (byteArrayV == null)
					return 0;

				if (byteArrayV instanceof byte[]) {
					size += writeBinaryValue(buffer, size, element.type, (byte[]) byteArrayV);

				} else {

					// Any value that is not a byte[] is cast to ByteArray.
					final ByteArray byteArray = (ByteArray) byteArrayV;

					size += writeHeaderWithLong(buffer, size, element.type, byteArray.length);
					size += ByteArrays.copyInto(buffer, size, byteArray);
				}

				return size - offset;

			case 3:
				final long signed = ((Number) element.getValue()).longValue();

				// Signed integers always take eight bytes, most significant first.
				size += writeHeaderWithLong(buffer, size, element.type, 8L);

				for (int i = 8; --i >= 0;)
					buffer[size++] = (byte) (signed >> (i << 3) & 0xFF);

				return size - offset;

			case 4:
				final long unsigned = ((Number) element.getValue()).longValue();

				size += writeUnsignedValue(buffer, size, element.type, unsigned);

				return size - offset;

			case 5:
				final long asLong = Double.doubleToLongBits(((Number) element.getValue()).doubleValue());

				size += writeHeaderWithLong(buffer, size, element.type, 8L);
				size += BinaryIo.writeLongBE(buffer, size, asLong);

				return size - offset;

			case 6:
				final String value = (String) element.getValue();

				size += writeHeaderWithLong(buffer, size, element.type, BinaryIo.utf8Length(value));
				size += BinaryIo.writeUtf8(buffer, size, value);

				return size - offset;

			case 7:
				final String strValue = (String) element.getValue();

				// Text is encoded with getBytes and written as a binary payload.
				return writeBinaryValue(buffer, offset, element.type, strValue.getBytes());

			case 8:
				final Date date = (Date) element.getValue();
				// Reverses readValue: milliseconds are shifted by the same base and scaled to
				// nanoseconds.
				final long dateLong = (date.getTime() - 978307200000L) * 1000000L;

				size += writeHeaderWithLong(buffer, size, element.type, 8L);
				size += BinaryIo.writeLongBE(buffer, size, dateLong);

				return size - offset;
		}

		return offset;
	}


	/**
	 * Returns the bytes written for the ID plus the smallest size vint that holds longSize.
	 */
	public static int writeHeaderWithLong(final byte[] buffer, final int offset, final ElementType type, final long longSize) {

		int size = offset;
		size += ByteArrays.copyInto(buffer, size, type.idBytes);
		size += writeVintSize(buffer, size, longSize);

		return size - offset;
	}


	public static int writeHeaderWithSize(final byte[] buffer, final int offset, final ElementType type) {

		int size = offset;
		size += ByteArrays.copyInto(buffer, size, type.idBytes);
		// Reserves a three-byte size field holding 0 (marker byte 0x20 and two zero bytes). The
		// fixed width lets the field be rewritten in place with writeVint at length 2 without
		// moving data.
		size += writeVint(buffer, size, 0, 2);

		return size - offset;
	}


	/**
	 * For example, 0x1234 takes two payload bytes, 0x12 then 0x34, after a one-byte size of 2.
	 */
	public static int writeUnsignedValue(final byte[] buffer, final int offset, final ElementType type, final long unsigned) {

		int size = offset;
		final int length = minimumByteCount(unsigned);

		size += writeHeaderWithLong(buffer, size, type, length);

		for (int i = length; --i >= 0;)
			buffer[size++] = (byte) (unsigned >> (i << 3) & 0xFF);

		return size - offset;
	}


	private static int writeBinaryValue(final byte[] buffer, final int offset, final ElementType type, final byte[] binary) {

		int size = offset;
		size += writeHeaderWithLong(buffer, size, type, binary.length);
		size += ByteArrays.copyInto(buffer, size, binary);

		return size - offset;
	}


	private static int writeVintSize(final byte[] buffer, final int offset, final long size) {
		return writeVint(buffer, offset, size, vintLength(size));
	}


	public static int writeVint(final byte[] buffer, final int offset, final long size, final int length) {

		int i = offset;
		// length is the number of bytes after the first, and h is the marker bit; the first byte
		// also carries the size bits above the low length * 8 bits. For example, 300 with length 1
		// gives h = 0x40 and bytes 0x41 0x2C. Returns length + 1.
		final int h = 1 << (7 - length);

		buffer[i++] = (byte) (h | (int) (size >> (length << 3) & h - 1));

		for (int k = length; --k >= 0;)
			buffer[i++] = (byte) (size >> (k << 3) & 0xFF);

		return i - offset;
	}


	/**
	 * Returns the number of bytes after the first; for example, 100 gives 0 and 200 gives 1. Sizes
	 * beyond the table also return 0.
	 */
	public static int vintLength(final long size) {

		for (int i = 0; i < 8; ++i)
			if (size < vintMaxValues[i])
				return i;

		return 0;
	}


	/**
	 * Returns the index of the highest non-zero byte plus one: 0 gives 1 and any negative value
	 * gives 8.
	 */
	private static int minimumByteCount(final long value) {
		for (int i = 7; i > 0; --i)
			if ((value >> (i << 3) & 0xFF) != 0)
				return i + 1;

		return 1;
	}


	/**
	 * Prefix tests run in order, so "V_MPEG4/ISO/AVC" is matched before the broader
	 * "V_MPEG4/ISO/". The numbers match those that buildTracks turns back into CodecID strings.
	 * Unmatched V and A IDs and every S ID return -1; only IDs with another first letter are
	 * logged.
	 */
	public static int codecFromId(final String codecID) {

		if (codecID.startsWith("V")) {

			if (codecID.startsWith("V_MPEGH/ISO/HEVC"))
				return 18837177;

			if (codecID.startsWith("V_MPEG4/ISO/AVC"))
				return 18837176;

			if (codecID.startsWith("V_MPEG4/ISO/"))
				return 19984824;

			if (codecID.startsWith("V_MPEG1"))
				return 19984821;

			if (codecID.startsWith("V_MPEG2"))
				return 18837174;

			if (codecID.startsWith("V_PRORES"))
				return 22090436;

			if (codecID.startsWith("V_THEORA"))
				return 21786894;

			if (codecID.startsWith("V_VP8"))
				return 22347528;

			if (codecID.startsWith("V_VP9"))
				return 22347529;

			return -1;
		}

		if (codecID.startsWith("A")) {

			if (codecID.startsWith("A_AAC"))
				return 3210752;

			if (codecID.startsWith("A_AC3"))
				return 11712;

			if (codecID.startsWith("A_ALAC"))
				return 50232;

			if (codecID.startsWith("A_FLAC"))
				return 115780;

			if (codecID.startsWith("A_MPEG/L"))
				return 3207552;

			if (codecID.startsWith("A_OPUS"))
				return 3940899;

			if (codecID.startsWith("A_VORBIS"))
				return 4780312;

			return -1;
		}

		if (codecID.startsWith("S")) {

			return -1;
		}

		System.err.println("Matroska@getCodec() unknown : " + codecID);
		return -1;
	}


	public static VideoTrackInfo toVideoTrackInfo(final ElementValue trackEntry) {

		// findElement searches the whole track entry subtree, so a missing dimension becomes 0.
		final int widthPixels = getIntValue(findElement(trackEntry, MatroskaIds.PixelWidth), 0);
		final int heightPixels = getIntValue(findElement(trackEntry, MatroskaIds.PixelHeight), 0);

		return new VideoTrackInfo(widthPixels, heightPixels);
	}


	public static ElementValue buildTracks(final Collection<? extends MediaTrackInfo> tracks0) {

		final MediaTrackInfo[] tracks1 = tracks0.toArray(new MediaTrackInfo[tracks0.size()]);
		final ElementValue[] elementTracks = new ElementValue[tracks1.length];

		for (int index = 0; index < elementTracks.length; index ++) {

			final MediaTrackInfo t = tracks1[index];
			final int id = t.id;

			// Only these five codec ids carry their config into CodecPrivate.
			final byte[] cC;

			switch (t.codec) {

				case 18837176:
				case 18837177:
				case 3210752:
				case 3940899:
				case 4780312:
					cC = t.codecConfig;
					break;

				default:
					cC = null;
			}

			final byte[] codecConfig = cC;

			final ElementValue[] children = new ElementValue[9];

			// The track id is used for both TrackUID and TrackNumber.
			children[0] = new ElementValue(MatroskaIds.TrackUID, Integer.valueOf(id));
			children[1] = new ElementValue(MatroskaIds.TrackNumber, Integer.valueOf(id));

			// Maps track type 0 to 2, 1 to 1 and 3 to 3; any other type becomes 0.
			children[2] = new ElementValue(MatroskaIds.TrackType, Integer.valueOf(
					t.type == 0 ? 2 : t.type == 1 ? 1 : t.type == 3 ? 3 : 0
			));

			children[3] = new ElementValue(MatroskaIds.FlagLacing, Integer.valueOf(0));

			children[4] = new ElementValue(MatroskaIds.Language, "und");

			// Unmapped codecs are written as "UNK". Without a config (a frame header), AC-3 is
			// written as plain "A_AC3" and MPEG audio as layer 3.
			children[5] = new ElementValue(MatroskaIds.CodecID,

					t.codec == 11712 ? "A_AC3" + (t.codecConfig == null ? "" : ac3BsidSuffix(AudioCodec.getAc3Bsid(t.codecConfig))) :

					t.codec == 50232 ? "A_ALAC" : t.codec == 115780 ? "A_FLAC" :
					t.codec == 3207552 ? "A_MPEG/L" + (t.codecConfig == null ? 3 : AudioCodec.getMpegLayer(t.codecConfig)) : t.codec == 3210752 ? "A_AAC" :
					t.codec == 3940899 ? "A_OPUS" : t.codec == 4780312 ? "A_VORBIS" :

					t.codec == 18837174 ? "V_MPEG2" : t.codec == 18837176 ? "V_MPEG4/ISO/AVC" : t.codec == 18837177 ? "V_MPEGH/ISO/HEVC" :
					t.codec == 19984821 ? "V_MPEG1" : t.codec == 19984824 ? "V_MPEG4/ISO/" : t.codec == 21786894 ? "V_THEORA" :
					t.codec == 22090436 ? "V_PRORES" : t.codec == 22347528 ? "V_VP8" : t.codec == 22347529 ? "V_VP9" : "UNK"
			);

			// Null slots are skipped by valueSize and writeElement, so optional children can stay
			// null in the fixed nine-slot array.
			children[6] = codecConfig == null ? null : new ElementValue(MatroskaIds.CodecPrivate, codecConfig);
			children[7] = t.type != 1 ? null : new ElementValue(MatroskaIds.DefaultDuration, Integer.valueOf(40000000));
			// Filled below from t.codecConfig rather than codecConfig, so codecs outside the five
			// above still get an Audio or Video child from their config.
			children[8] = null;

			// The Audio or Video child is added for type 0 or 1; without codecConfig an audio track
			// (AC-3, MP3) gets an empty Audio child, which marks it as audio to the reader.
			if (t.codecConfig != null)
				children[8] = t.type == 0
						? MatroskaIds.createAudio(AudioCodec.readAudioConfig(t.codec, new ByteArray(t.codecConfig)))
						: t.type == 1 ? MatroskaIds.createVideo(VideoCodec.getFrameSize(t.codec, new ByteArray(t.codecConfig))) : null;
			else if (t.type == 0)
				children[8] = new ElementValue(MatroskaIds.Audio, new ElementValue[0]);

			// Entries follow the collection's toArray order, one per input track.
			elementTracks[index] = new ElementValue(MatroskaIds.TrackEntry, children);
		}

		return new ElementValue(MatroskaIds.Tracks, elementTracks);
	}


	/**
	 * Only bsid values 9 and 10 add a suffix.
	 */
	private static String ac3BsidSuffix(final int bsid) {
		return bsid == 9 ? "/BSID9" : bsid == 10 ? "/BSID10" : "";
	}


	/* Matroska / EBML classes */

	public static final class ElementType {

		/**
		 * Encoded ID including its marker bit, written as-is by the write helpers; id holds the
		 * same ID decoded without the marker.
		 */
		public final byte[] idBytes;

		public final int id;


		public final String name;


		/**
		 * Codes as used by readValue, valueSize and writeElement: 1 children, 2 binary, 3 signed,
		 * 4 unsigned, 5 float, 6 UTF-8 text, 7 default-charset text, 8 date.
		 */
		public final int dataType;


		/**
		 * Returned by ElementValue.getValue when the stored value is null.
		 */
		public final Object defaultValue;


		public ElementType(final byte[] idBytes, final String name, final int dataType) { this(idBytes, name, dataType, null); }


		public ElementType(final byte[] idBytes, final String name, final int dataType, final Object defaultValue) {
			this.idBytes = idBytes;
			id = MatroskaEbml.parseVintValue(idBytes);
			this.name = name;
			this.dataType = dataType;
			this.defaultValue = defaultValue;
		}


		/**
		 * Equality and hashCode use only the decoded id, so two types with the same ID but
		 * different names or data types are equal.
		 */
		@Override
		public final boolean equals(final Object obj) {

			if (obj == null)
				return false;

			if (obj == this)
				return true;

			if (!(obj instanceof MatroskaEbml.ElementType))
				return false;

			final MatroskaEbml.ElementType other = (MatroskaEbml.ElementType) obj;

			if (this.id != other.id)
				return false;

			return true;
		}


		@Override
		public final int hashCode() {
			return id;
		}


		@Override
		public final String toString() {
			return "Element [" + name + "]";
		}
	}


	public static final class ElementValue {

		public final ElementType type;


		/**
		 * For dataType 1 this is an ElementValue array, which findElement and the writers rely on.
		 */
		public final Object value;


		public ElementValue(final ElementType type) { this(type, null); }


		public ElementValue(final ElementType type, final Object value) {
			this.type = type;
			this.value = value;
		}


		/**
		 * valueSize and writeElement read through this fallback, but the getters in MatroskaEbml
		 * read the field directly and do not see it.
		 */
		public final Object getValue() {

			if (value == null)
				return type.defaultValue;

			return value;
		}


		@Override
		public final String toString() {
			return "ElementValue [" + (type == null ? "unk" : type.name) + "=" + value + "]";
		}
	}


	/**
	 * The default listener parses every element and ignores all callbacks; subclasses override the
	 * hooks to prune parsing or collect values.
	 */
	public static class ElementListener {

		public boolean shouldParse(ElementType type) { return true; }

		public void onElementParsed(ElementValue parsedElement) {}

		public void onElementValue(ElementType parentType, ElementValue newElement) {}

		public boolean shouldParseChild(ElementType parentType, ElementType childType) { return true; }

		/**
		 * Receives a Block or SimpleBlock payload slice. Reading it is optional, because
		 * parseElement skips whatever remains.
		 */
		public void onSkipped(SeekableInputStream in) throws IOException {}
	}
}
