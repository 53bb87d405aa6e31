package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.IOException;
import java.io.OutputStream;

public final class VorbisTrackWriter extends TrackChunkWriter {
	
	private final BitReader.H265Writer config;
	
	public VorbisTrackWriter(MediaTrackInfo track, int timescale) {
		super(track, timescale);
		// The sample rate is read from the identification header, 7 bytes after its start
		// ("\1vorbis"), wherever codecConfig holds it: Ogg's config starts with it, Matroska's
		// Xiph-laced one puts the header sizes first.
		this.config = BitReader.parseH265(track.codecConfig, BitReader.findStartCode(track.codecConfig, 0, track.codecConfig.length) + 6);
	}
	
	@Override
	public final boolean canFlush(OutputStream output) throws IOException {
		if (super.canFlush(output) == false) { return true; }
		// The second search starts after the first start code, so the header slices follow one
		// another without overlapping. The setup header is the signature after packet type 5 (the
		// comment header's vendor string may hold "vorbis" too).
		final byte[] cfg = track.codecConfig;
		int s1 = BitReader.findStartCode(cfg, 0, cfg.length), s2 = BitReader.findStartCode(cfg, s1+1, cfg.length-(s1+1)), s3 = s2;
		do { s3 = BitReader.findStartCode(cfg, s3+1, cfg.length-(s3+1)); } while (s3 > 0 && cfg[s3 - 1] != 5);
		// Each slice begins one byte before its start-code index; identification, comment and
		// setup headers each go out as a packet of their own. The last slice runs to the end of
		// codecConfig.
		writeSample(output, Long.MIN_VALUE, new ByteArray(cfg, s1 - 1, s2 - s1));
		writeSample(output, Long.MIN_VALUE, new ByteArray(cfg, s2 - 1, s3 - s2));
		writeSample(output, Long.MIN_VALUE, new ByteArray(cfg, s3 - 1, cfg.length - (s3-1)));
		return true;
	}
	
	
	
	@Override
	protected final long toTimeUnits(long timestamp) {
		return timestamp * config.sampleRate / 1000L;
	}
}
