/*
 * Reads and writes YUV4MPEG2 framing: a signature followed by one line of space-led, single-letter
 * tags with their values, and a FRAME line before each frame. readHeader checks the signature and
 * parses the tag line into a Y4mHeader, whose getters turn the W, H and F tags into numbers.
 * writeHeader and writeFrameMarker emit the same layout and return their byte counts. The writer
 * from createWriter emits the header once, before the first matching sample, then a frame marker
 * before every such sample.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public final class Y4mIo
{
	public final static byte[] signature    = (byte[]) "YUV4MPEG2".getBytes();
	private static byte[] frameMarker = (byte[]) "FRAME".getBytes();

	public static final class Y4mHeader
	{
		public final Map<String, String> tags;

		public Y4mHeader() {
			// A TreeMap keeps tags in key order, so writeTags emits them sorted by letter.
			tags = new TreeMap<String, String>();
		}
		public Y4mHeader(Map<String, String> tags) {
			this.tags = tags;
		}

		public final int getWidth() {
			return BaseMath.toInt(tags.get("W"));
		}

		public final int getHeight()  {
			return BaseMath.toInt(tags.get("H"));
		}

		/**
		 * Divides the two sides of the F value's colon: "30000:1001" gives about 29.97 and "25:1"
		 * gives 25. A missing tag, or one without a colon, returns -1; a zero denominator yields
		 * infinity, not -1.
		 */
		public final float getFrameRate()  {
			try {
				final String rate = tags.get("F");
				return Float.parseFloat(rate.substring(0,   rate.indexOf(':')))
						/ Float.parseFloat(rate.substring(1+rate.indexOf(':')));
			} catch (Exception e) {
				return -1;
			}
		}
	}
	

	public static Y4mHeader readHeader(final InputStream in) throws IOException {
		// YUV4MPEG2
		final byte[] out = BinaryIo.readBytes(in, signature.length);
		if (!Arrays.equals(out, signature))
			throw new IOException("Invalid Y4M file signature");
		
		// header tags
		return new Y4mHeader(readTags(in));
	}

	public static int writeHeader(final OutputStream out, Y4mHeader header) throws IOException {
		out.write(signature);
		return signature.length + writeTags(out, header.tags);
	}

	public static int writeFrameMarker(final OutputStream out) throws IOException {
		out.write  (frameMarker);
		// With no tags this writes "FRAME\n" and returns 6.
		return frameMarker.length + writeTags(out, null);
	}

	public static Map<String, String> readTags(InputStream in) throws IOException
	{
		// The first byte read is the space before the first tag, or the newline when there are
		// none. Each pass then reads one tag letter and its value up to the next space or newline,
		// so " W176 H144\n" yields W=176 and H=144.
		int ch = in.read();
		Map<String, String> tags = null;

		while (ch != '\n') {
			// Tag is a single ASCII character
			final String tag = new String(new byte[] { (byte) in.read() });

			String tagFields = "";

			// Fields are optional and terminated with '\n' or space character
			while ((ch = in.read()) != '\n' && ch != ' ') {
				if (ch < 0) throw new IOException("Unexpected end of Y4M stream");
				tagFields += new String(new byte[] { (byte) ch });
			}

			if (tags == null) tags = new TreeMap<String, String>();

			tags.put(tag, tagFields);
		}
		// A line with no tags returns null, not an empty map.
		return tags;
	}

	private static int writeTags(final OutputStream out, Map<String, String> tags) throws IOException {
		int count = 0;
		if (tags != null && !tags.isEmpty()) {
			for (Map.Entry<String,String> e : tags.entrySet()) {
				final byte[] key = e.getKey().getBytes(), val = e.getValue().getBytes();
				out.write(' ');
				out.write(key);
				out.write(val);
				// Each tag costs a space, its key and its value: {W=176} writes " W176\n" and
				// returns 6.
				count+= 1 + key.length + val.length;
			}
		}
		out.write('\n');
		return count + 1;
	}

	/**
	 * Writes YUV4MPEG2: the header from the first YCbCr track's width and height (its codec
	 * config) and frame rate, then each frame after a FRAME line.
	 */
	public static IMediaWriter createWriter(final String name, final OutputStream dst) throws IOException {
		return new CodecFilterMediaWriter(name, MediaContainer.Y4M, 26843545, dst) {
			private boolean headerWritten;

			@Override
			public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo info, long timestamp, ByteArray payload) throws IOException {
				// Samples of a non-matching track return null, and nothing is written for them.
				if (!this.matchesCodec(info)) {
					return null;
				}
				writeHeaderOnce(info);
				writeFrameMarker(this.output);
				return super.writeTrackSample(info, timestamp, payload);
			}

			@Override
			public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo info, MediaData data) throws IOException {
				if (!this.matchesCodec(info)) {
					return null;
				}
				writeHeaderOnce(info);
				writeFrameMarker(this.output);
				return super.writeTrackSample(info, data);
			}

			private void writeHeaderOnce(MediaTrackInfo info) throws IOException {
				if (headerWritten) {
					return;
				}
				headerWritten = true;
				final Y4mHeader header = new Y4mHeader();
				// Width and height come from the first four bytes of the codec config, read as two
				// big-endian shorts.
				header.tags.put("W", Integer.toString(BinaryIo.readShortBE(info.codecConfig, 0)));
				header.tags.put("H", Integer.toString(BinaryIo.readShortBE(info.codecConfig, 2)));
				// frames per second over the track's duration, 25 when unknown
				final long fps = info.duration > 0 && info.frames > 0 ? Math.round(info.frames * 1000.0 / info.duration) : 25;
				// For example, 250 frames over a duration of 10000 gives round(25.0) = 25, so the
				// tag reads F25:1.
				header.tags.put("F", fps + ":1");
				header.tags.put("C", "420jpeg");
				writeHeader(this.output, header);
			}
		};
	}

	/** Writes raw I420 frames one after another, as QCIF (176x144) video. */
	public static IMediaWriter createQcifWriter(final String name, final OutputStream dst) throws IOException {
		// This method adds no header or FRAME lines; handling of samples is left to the base
		// writer.
		return new CodecFilterMediaWriter(name, MediaContainer.QCIF, 26843545, dst);
	}
}
