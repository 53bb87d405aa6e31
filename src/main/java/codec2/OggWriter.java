/*
 * Muxes samples of several tracks into one Ogg output. Each track is matched by identity to a
 * chunk writer, which is created on first use from its codec with a random number no other writer
 * holds. canFlush runs before every sample, letting the codec writer emit header packets when its
 * base class allows, and then the sample is written. flush and close call setFinal on every writer
 * before flushing the stream.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class OggWriter extends AbstractMediaWriter implements IMediaWriter {

	private final List<TrackChunkWriter> tracks = new ArrayList<TrackChunkWriter>(4);
	
	private final OutputStream output;
	
	public OggWriter(String describeInstance, OutputStream output) {
		super(describeInstance, MediaContainer.OGG);
		this.output = output;
	}

	@Override
	public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo track, MediaData sample) throws IOException {
		TrackChunkWriter chunker;
		// A null track or an unsupported codec gives no writer: the sample is dropped, nothing is
		// remembered, and null is returned, just as on success.
		if ( (chunker=getOrCreateTrack(track)) == null) { return null; }
		
		chunker.canFlush(output);
		chunker.writeSample(output, sample);
		return null;
	}
	
	@Override
	public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo track,
			long timestamp, ByteArray sample) throws IOException {
		TrackChunkWriter chunker;
		if ( (chunker=getOrCreateTrack(track)) == null) { return null; }
		
		chunker.canFlush(output);
		chunker.writeSample(output, timestamp, sample);
		return null;
	}
	
	
	@Override
	public final void flush() throws IOException {
		flushTracks(false);
	}
	
	@Override
	public final void close() throws IOException {
		// The stream is closed even when the final flush throws.
		try {
			flushTracks(true);
		} finally {
			output.close();
		}
	}


	private TrackChunkWriter getOrCreateTrack(MediaTrackInfo track) {
		if (track == null) { return null; }
		
		//Scan all tracks for an existing writer.
		
		for (TrackChunkWriter tw : tracks) {
			 // The comparison is by identity, so an equal but separate MediaTrackInfo gets a
			 // writer of its own.
			 if (track == tw.track) { return tw; }
		}
		
		//Pick a random serial number not used by another track.
		
		int trackNum = 0;
		final Random random = new Random();
		// Loops until the drawn number matches no existing writer's timescale; conflict becomes
		// true when no match was found.
		for (boolean conflict=false; !conflict; ) {
			trackNum = random.nextInt();
			conflict = true;
			for (TrackChunkWriter tw : tracks) {
				 if (trackNum == tw.timescale) { conflict = false; break; }
			}
		}
		
		//Create a new writer by codec.
		
		TrackChunkWriter writer;
		
		switch (track.codec) {
		case 3940899: 		writer = new OpusTrackWriter(track, trackNum);
			break;
		case 4780311: 		writer = new AacTrackWriter(track, trackNum);
			break;
		case 4780312:       writer = new VorbisTrackWriter(track, trackNum);
			break;
		case 21786894:      writer = new ZeroTimeTrackWriter(track, trackNum);
			break;
	    default:
	    	writer = null;
			break;
		}
		
		if (writer != null) { tracks.add(writer); }
		return writer;
	}
	
	private void flushTracks(boolean isFinal) throws IOException {
		for (TrackChunkWriter tw : tracks) { tw.setFinal(output, isFinal); }
		output.flush();
	}
	
}
