/*
 * Readers list a track's samples from a start timestamp and read each one either as MediaData or
 * into a caller buffer at an offset, returned as a ByteArray.
 */
package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Iterator;

public interface IMediaReader extends IInvocable, IMedia {

	public static class Property extends IMedia.Property {

	}

	public Iterator<ITrackSample> getTrackSamples(MediaTrackInfo trackInfo,
			long startTimestamp);

	public MediaData readTrackSample(ITrackSample trackSample)
			throws IOException;

	public ByteArray readTrackSample(ITrackSample trackSample, byte[] buffer,
			int bufferOffset) throws IOException;

}
