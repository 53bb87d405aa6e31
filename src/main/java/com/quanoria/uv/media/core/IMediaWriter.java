/*
 * Defines the writing side of a media output. Samples go in per track, either as prepared
 * MediaData or as a timestamp plus raw bytes, and each write returns the ITrackSample that
 * results. flush and close may each throw IOException. The Matroska settings are named by string
 * keys rather than by setters.
 */
package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;

public interface IMediaWriter extends IInvocable, IMedia {
    public static class Property extends IMedia.Property {
        public static final String MATROSKA_HEADER_SIZE = "matroska.headerSize";
        public static final String MATROSKA_MAX_CLUSTER_DURATION = "matroska.maxClusterDuration";
        public static final String MATROSKA_MAX_CLUSTER_SIZE = "matroska.maxClusterSize";
    }

    ITrackSample writeTrackSample(final MediaTrackInfo trackInfo, final MediaData data) throws IOException;

    ITrackSample writeTrackSample(final MediaTrackInfo trackInfo, final long timestamp, final ByteArray trackSampleData)
            throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}
