/*
 * Collects the samples of one Matroska track entry and turns them into track info, keeping the
 * track number, codec hash, codec private data and default frame duration.
 */
package codec2;

import static codec2.MatroskaEbml.*;

import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;

import java.util.List;

final class MatroskaTrackBuilder implements MediaSink.Listener
{
	final int trackNumber;
	private final int codecHash;
	private final byte[] codecPrivate;
	final long defaultDuration;
	private final MediaSampleFactory sampleFactory;
	private final List<ITrackSample> samples;

	public MatroskaTrackBuilder(ElementValue trackEntry, int type)
	{
		// A missing TrackNumber gives ~0, which is -1.
		trackNumber = getIntValue(findElement(trackEntry,
				MatroskaIds.TrackNumber), ~0);
		codecHash = codecFromId(getStringValue(findElement(trackEntry,
				MatroskaIds.CodecID), ""));
		ElementValue codecPrivate = findElement(trackEntry, MatroskaIds.CodecPrivate);
		byte[] defaultCodecPrivate = null;
		// type 1 is a video track
		if (type == 1) {
			VideoTrackInfo ti = toVideoTrackInfo(findElement(trackEntry,
					MatroskaIds.Video));
			switch (codecHash) {
			case 22347528: {
				// default codec private data carrying the frame size
				defaultCodecPrivate = new byte[16];
				defaultCodecPrivate[4*1+2] = (byte) ti.width;
				defaultCodecPrivate[4*1+3] = (byte) (ti.width >> 8);
				defaultCodecPrivate[4*2] = (byte) ti.height;
				defaultCodecPrivate[4*2+1] = (byte) (ti.height >> 8);
				break;
			}
			}
		}
		this.codecPrivate = getBytesValue(codecPrivate, defaultCodecPrivate);

		defaultDuration = getLongValue(findElement(trackEntry, MatroskaIds.DefaultDuration));

		this.sampleFactory = new MediaSampleFactory();
		this.samples = new ChunkedList<ITrackSample>();
	}

	public void addSample(long pts, boolean keyFrame, long pos, long size)
	{
		samples.add(sampleFactory.createMediaSample(pts, keyFrame, pos, size));
	}

	/**
	 * Built from the samples gathered so far, so it should be called after all clusters have been
	 * parsed.
	 */
	public MediaTrackInfo getTrackInfo()
	{
		return MediaUtils.createMediaTrackInfo(
				trackNumber, codecHash, codecPrivate, samples);
	}

	/**
	 * Returns the live list that addSample appends to.
	 */
	public List<ITrackSample> getSamples()
	{
		return samples;
	}
}
