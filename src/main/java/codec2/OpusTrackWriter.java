/*
 * Writes an Opus track into the Ogg stream: its codec config goes out as header packets when the
 * base canFlush allows, and timestamps are scaled by 48.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.IOException;
import java.io.OutputStream;

public final class OpusTrackWriter extends TrackChunkWriter {
	
	private static final byte[] OPUS_TAGS = { 'O', 'p', 'u', 's', 'T', 'a', 'g', 's' };

	public OpusTrackWriter(MediaTrackInfo track, int timescale) {
		super(track, timescale);
	}
	
	@Override
	public final boolean canFlush(OutputStream output) throws IOException {
		if (super.canFlush(output) == false) { return true; }
		// OpusHead and OpusTags go out as packets of their own; a config read from Ogg holds both.
		final byte[] cfg = track.codecConfig;
		// A signature found past index 0 splits the config there into two packets; any other
		// result keeps the config whole as one packet.
		final int tags = ByteArrays.indexOf(OPUS_TAGS, cfg, 0, cfg.length);
		writeSample(output, Long.MIN_VALUE, new ByteArray(cfg, 0, tags > 0 ? tags : cfg.length));
		if (tags > 0) {
			writeSample(output, Long.MIN_VALUE, new ByteArray(cfg, tags, cfg.length - tags));
		}
		return true;
	}
	
	@Override
	protected final long toTimeUnits(long timestamp) {		
		return timestamp * 48L;
	}
}
