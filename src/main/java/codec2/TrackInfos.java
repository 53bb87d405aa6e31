/*
 * Small helpers over track-info arrays: one reports whether any non-null track has a negative
 * duration, the other packs optional audio and video tracks into an array, audio first, leaving
 * out nulls.
 */
package codec2;

import com.quanoria.uv.media.core.MediaTrackInfo;

public final class TrackInfos {
    
    /**
     * Shared by every merge call whose arguments are both null.
     */
    private static MediaTrackInfo[] EMPTY_TRACKS = new MediaTrackInfo[0];
    
    public static boolean hasUnknownDuration(final MediaTrackInfo[] tracks) {
        for (MediaTrackInfo track : tracks) {
            if (track != null && track.duration < 0) return true;
        }
        return false;
    }

    public static MediaTrackInfo[] merge(final MediaTrackInfo audio, final MediaTrackInfo video) {
        if (audio == null) {
            return (video == null)
                    ? EMPTY_TRACKS
                    : new MediaTrackInfo[] { video };
        }
        return (video == null)
                ? new MediaTrackInfo[] { audio }
                : new MediaTrackInfo[] { audio, video };
    }
}
