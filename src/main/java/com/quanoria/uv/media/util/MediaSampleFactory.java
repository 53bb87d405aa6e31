/*
 * Builds track samples for one track with consecutive ids, deriving each sample's duration from
 * the gap to the previous timestamp. The factory keeps the last id and the last timestamp. Every
 * create call increments the id before building the sample and stores the new timestamp
 * afterwards, even if building fails. Starting from an existing sample continues the numbering and
 * timing after it.
 */
package com.quanoria.uv.media.util;

import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.MediaTrackInfo;

public final class MediaSampleFactory
{
    private MediaTrackInfo track;
    private long             sampleIndex;
    private long             lastTimestamp;

    public MediaSampleFactory()
    {
        this((MediaTrackInfo)null);
    }

    public MediaSampleFactory(final MediaTrackInfo track)
    {
        // Index -1 makes the first sample id 0, after which getSamples reports the number of
        // samples created.
        this(track, -1, 0);
    }

    public MediaSampleFactory(final IMedia.ITrackSample sample)
    {
        this(sample.getTrack(), sample.getId(), sample.getTimestamp());
    }

    public MediaSampleFactory(final MediaTrackInfo track, final long sampleIndex, final long lastTimestamp)
    {
        super();

        this.track         = track;
        this.sampleIndex   = sampleIndex;
        this.lastTimestamp = lastTimestamp;
    }

    public final long getSamples()
    {
        return 1 + this.sampleIndex;
    }

    public final long getTimestamp()
    {
        return this.lastTimestamp;
    }

    public final void setTrack(final MediaTrackInfo track)
    {
        this.track = track;
    }

    public final IMedia.ITrackSample createAudioSample(final long timestamp, final long offset, final long size)
    {
        // The delta is truncated to int. With a last timestamp of 1000, a call at 3048 gives a
        // duration of 2048.
        final int ts = (int)(timestamp - this.lastTimestamp);

        try
        {
            return new MediaUtils.AudioTrackSampleX(this.track, (this.sampleIndex += 1), ts, timestamp, size, offset);
        }
        finally
        {
            // Set in finally, so the next duration is measured from this timestamp even when the
            // sample constructor throws.
            this.lastTimestamp = timestamp;
        }
    }

    public final IMedia.ITrackSampleX createMediaSample(final long timestamp, final boolean keyFrame, final long offset, final long size)
    {
        return this.createMediaSample((int)(timestamp - this.lastTimestamp), timestamp, keyFrame, offset, size);
    }

    public final IMedia.ITrackSample createMediaSample(final int duration, final long timestamp, final boolean keyFrame, final long offset)
    {
        try
        {
            return new IMedia.TrackSample(this.track, (this.sampleIndex += 1), duration, timestamp, offset, keyFrame);
        }
        finally
        {
            this.lastTimestamp = timestamp;
        }
    }

    public final IMedia.ITrackSampleX createMediaSample(final int duration, final long timestamp, final boolean keyFrame, final long offset, final long size)
    {
        try
        {
            return new MediaUtils.TrackSampleX(this.track, (this.sampleIndex += 1), duration, timestamp, size, keyFrame, offset);
        }
        finally
        {
            this.lastTimestamp = timestamp;
        }
    }
}
