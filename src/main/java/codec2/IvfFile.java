/*
 * Reads and writes the fixed IVF file header: a four-byte signature followed by little-endian
 * fields for header size, fourcc, frame dimensions, timebase and frame count. read checks the
 * signature and skips any header bytes beyond the 28 it parses. write always emits a 32-byte
 * header and returns that count. toCodecId maps the fourcc to the same integer codec ids that
 * MatroskaEbml.codecFromId gives for VP9 and VP8.
 */
package codec2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class IvfFile {

	private static byte[] SIGNATURE = "DKIF".getBytes();


	public static int toCodecId(final IvfHeader header) {

		// Any fourcc other than the single listed value falls back to 22347528.
		switch (header.fourcc) {

			case 809062486: // "VP90"
				return 22347529;
		}

		return 22347528;
	}


	public static IvfHeader read(final InputStream in) throws IOException {

		if (!Arrays.equals(BinaryIo.readBytes(in, 4), SIGNATURE))
			throw new IllegalArgumentException("Unknown IVF file header!");

		// The first short after the signature is read and discarded.
		BinaryIo.readShortLE(in);
		final int headerSize = BinaryIo.readShortLE(in);
		final int fourcc = BinaryIo.readIntLE(in);
		final int width = BinaryIo.readShortLE(in);
		final int height = BinaryIo.readShortLE(in);
		final int timebaseDen = BinaryIo.readIntLE(in);
		final int timebaseNum = BinaryIo.readIntLE(in);
		final int frameCount = BinaryIo.readIntLE(in);

		// 28 bytes have been consumed so far (4 + 2 + 2 + 4 + 2 + 2 + 4 + 4 + 4), so a declared
		// header size of 32 skips the last 4 bytes.
		in.skip(headerSize - 28);

		return new IvfHeader(fourcc, width, height, timebaseDen, timebaseNum, frameCount);
	}


	public static int write(final OutputStream out, final IvfHeader header) throws IOException {
		out.write(SIGNATURE);

		// 8 + 4 + 12 + 8 = 32 matches the bytes written: 4 for the signature, 2 + 2 + 4 + 2 + 2 +
		// 4 + 4 + 4 for the fields, and a final zero int.
		return SIGNATURE.length
				+ BinaryIo.writeShortLE(out, 0)
				+ BinaryIo.writeShortLE(out, 8 + 4 + 12 + 8)
				+ BinaryIo.writeIntLE(out, header.fourcc)
				+ BinaryIo.writeShortLE(out, header.width)
				+ BinaryIo.writeShortLE(out, header.height)
				+ BinaryIo.writeIntLE(out, header.timebaseDen)
				+ BinaryIo.writeIntLE(out, header.timebaseNum)
				+ BinaryIo.writeIntLE(out, header.frameCount)
				+ BinaryIo.writeIntLE(out, 0);
	}


	public static final class IvfHeader {

		public final int fourcc;


		public final int width;

		public final int height;


		public final int timebaseDen;

		public final int timebaseNum;


		public final int frameCount;


		public IvfHeader(final int fourcc, final int width, final int height, final int timebaseDen, final int timebaseNum, final int frameCount) {
			this.fourcc = fourcc;
			this.width = width;
			this.height = height;
			this.timebaseDen = timebaseDen;
			this.timebaseNum = timebaseNum;
			this.frameCount = frameCount;
		}
	}
}
