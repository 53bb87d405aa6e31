/*
 * Locates MPEG audio or ID3 headers in a byte stream and consumes ID3 tags. findFrameHeader slides
 * a four-byte big-endian window over the stream until BitReader recognizes the word. The resulting
 * int is passed to readId3Tag, which reads the remaining ID3v1 fields or skips an ID3v2 body
 * through skipId3v2Tag.
 */
package codec2;

import java.io.IOException;
import java.io.InputStream;

public final class ID3Parser {

	private static final byte[] TAG = "TAG".getBytes();


	/**
	 * Returns -1 when fewer than four bytes are available at the start, or when no more than four
	 * remain during the scan. Each miss shifts out the oldest byte and appends one new byte, so a
	 * header can be found at any byte offset.
	 */
	public static int findFrameHeader(final InputStream in) throws IOException {

		if (in.available() < 4)
			return -1;

		int header = BinaryIo.readIntBE(in);

		while (!BitReader.isMpegAudioHeader(header) && !BitReader.isId3Header(header)) {

			header = (header << 8) + in.read();

			if (in.available() <= 4)
				return -1;
		}

		return header;
	}


	private static ID3v2Tag skipId3v2Tag(final InputStream in, final int header) throws IOException {

		// When a header was found, four header bytes are already consumed, so only the two bytes
		// left before the size are skipped; with -1 all six are skipped.
		in.skip(6 - ((header == -1) ? 0 : 4));

		// size is encoded as a synchsafe integer
		int size = (in.read() & 0x7F) << 21;
		// Each byte contributes seven bits; for example, bytes 00 00 02 01 give (2 << 7) | 1 =
		// 257.
		size |= (in.read() & 0x7F) << 14;
		size |= (in.read() & 0x7F) << 7;
		size |= in.read() & 0x7F;

		// skip may return 0 before the end, so a single read decides between end of stream (stop)
		// and one more byte consumed.
		while (size > 0) {
			final long skipped = in.skip(size);
			if (skipped > 0)
				size -= skipped;
			else if (in.read() == -1)
				break;
			else
				size--;
		}

		return new ID3v2Tag();
	}


	public static final class ID3v1Tag {}

	public static final class ID3v2Tag {}


	public static Object readId3Tag(final InputStream stream, final int header) throws IOException {

		/*

		ID3v1 :

		offset: length: name: description:
		0      3        id3     always "TAG" (case sensitive)
		3      30       title
		33     30       artist
		63     30       album
		93     4        year
		97     30       comment
		127    1        genre
		 */

		if ((header & 0xFFFFFF00) == 0x54414700) { // 'TAG'

			final byte[] title = new byte[30];
			final byte[] artist = new byte[30];
			final byte[] album = new byte[30];
			final byte[] year = new byte[4];
			final byte[] comment = new byte[30];

			if (header == -1) { // no sync found
				stream.skip(3L);
				stream.read(title);

			} else {
				// The header's low byte is the fourth byte already read after "TAG", which is the
				// first title byte, so only 29 more are read.
				title[0] = (byte) header;
				stream.read(title, 1, 29);
			}

			stream.read(artist);
			stream.read(album);
			stream.read(year);
			stream.read(comment);

			final int genreIndex = stream.read();

			final String parsedTitle = new String(title).trim();
			final String parsedArtist = new String(artist).trim();
			final String parsedAlbum = new String(album).trim();
			final String parsedYear = new String(year).trim();
			final String parsedComment = new String(comment).trim();

			final ID3v1Tag tag = new ID3v1Tag();

		} else if ((header & 0xFFFFFF00) == 0x49443300) // 'ID3'

			skipId3v2Tag(stream, header);

		return null;
	}
}
