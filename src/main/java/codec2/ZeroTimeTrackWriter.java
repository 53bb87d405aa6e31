/*
 * Writes a track into the Ogg stream whose header is one packet, byte 0x80 followed by
 * theoraHeadMagic and then the codec config, and whose samples all get time unit 0.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.IOException;
import java.io.OutputStream;

public final class ZeroTimeTrackWriter extends TrackChunkWriter {
	
	public ZeroTimeTrackWriter(MediaTrackInfo track, int timescale) {
		super(track, timescale);
		AvcConfigBuilder.parseVideoSize(track.codecConfig);
	}
	
	@Override
	public final boolean canFlush(OutputStream output) throws IOException {
		if (super.canFlush(output) == false) { return true; }
		writeSample(output, Long.MIN_VALUE, new ByteArray(ArrayUtil.concat3(new byte[] { (byte)0x80 }, OggUtil.theoraHeadMagic, track.codecConfig)));
		return true;
	}
	
	@Override
	protected final long toTimeUnits(long timestamp) {
		return 0L;
	}
}
