package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.IOException;
import java.io.OutputStream;

public final class OpusTrackWriter extends TrackChunkWriter {
	
	public OpusTrackWriter(MediaTrackInfo track, int timescale) {
		super(track, timescale);
	}
	
	@Override
	public final boolean canFlush(OutputStream output) throws IOException {
		// When the base writer reports no header is due, nothing is written. The result is true
		// either way.
		if (super.canFlush(output) == false) { return true; }
		writeSample(output, Long.MIN_VALUE, new ByteArray(track.codecConfig));
		return true;
	}
	
	/**
	 * Milliseconds to 48 kHz units, e.g. 20 ms gives 960.
	 */
	@Override
	protected final long toTimeUnits(long timestamp) {		
		return timestamp * 48L;
	}
}
