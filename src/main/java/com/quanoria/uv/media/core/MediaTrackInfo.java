/*
 * Describes one track of a media stream: its id, its type (audio, video, data or stream), its
 * codec and codec configuration bytes, its start, and a duration and frame count that may be
 * unknown (-1) and filled in later. Static helpers find the first track of a given type in an
 * array and turn type and codec numbers into readable names for toString. Equality covers every
 * field except tag, while the hash uses only the id.
 */
package com.quanoria.uv.media.core;

import java.util.Arrays;

import codec2.BitReader;
import codec2.CodecUtil;

public class MediaTrackInfo {
    /**
     * An immutable pairing of a start and a duration.
     */
    public static final class TimeInterval {
        public final long start;
        public final long duration;

        public TimeInterval(final long start, final long duration) {
            this.start = start;
            this.duration = duration;
        }
    }

    /**
     * Scans in order and returns the first non-null entry whose type matches, or null if none
     * does. Null slots are skipped, but a null array throws NullPointerException.
     */
    public static MediaTrackInfo findFirstTrack(MediaTrackInfo[] trackInfos, int type) {
        int i = 0;
        for (int j = trackInfos.length; i < j; i++) {
            MediaTrackInfo trackInfo;
            if (((trackInfo = trackInfos[i]) != null) && (trackInfo.type == type)) {
                return trackInfo;
            }
        }
        return null;
    }

    /**
     * Names the values 0 to 3 used by AUDIO, VIDEO, DATA and STREAM; UNKNOWN (-1) and any other
     * value give "unknown".
     */
    public static String getTrackTypeDescription(int type) {
        switch (type) {
            case 0:
                return "audio";
            case 1:
                return "video";
            case 2:
                return "data";
            case 3:
                return "stream";
        }
        return "unknown";
    }

    /**
     * Tries CodecUtil's name lookup first, then BitReader's, and takes the first non-null answer.
     * Only codecs that both leave unnamed reach the local switch.
     */
    public static String getCodecDescription(int codec) {
        String codecDescription = CodecUtil.getCodecName(codec);
        if (codecDescription != null) {
            return codecDescription;
        }
        codecDescription = BitReader.getCodecName(codec);
        if (codecDescription != null) {
            return codecDescription;
        }
        // Six of these values equal MediaContainer ids written in decimal; for example, 50335747
        // is 0x0300_1003, the id of ASF. Any value not listed gives "Unknown".
        switch (codec) {
            case 33554433:
                codecDescription = "AMF";
                break;
            case 50335747:
                codecDescription = "ASF";
                break;
            case 50335748:
                codecDescription = "FLV";
                break;
            case 50335754:
                codecDescription = "MATROSKA";
                break;
            case 50335757:
                codecDescription = "MPEGTS";
                break;
            case 50335759:
                codecDescription = "VOB";
                break;
            case 50335760:
                codecDescription = "WEBM";
                break;
            default:
                codecDescription = "Unknown";
        }
        return codecDescription;
    }

    /**
     * Because ALL_TRACKS is null, a null MediaTrackInfo argument and this constant are the same
     * value.
     */
    public static final MediaTrackInfo ALL_TRACKS = null;

    public static final int UNKNOWN = -1;
    public static final int AUDIO = 0;
    public static final int VIDEO = 1;
    public static final int DATA = 2;
    public static final int STREAM = 3;

    public static final long UNKNOWN_DURATION = -1;

    public final int id;
    public final int type;
    public final int codec;
    public final byte[] codecConfig;
    public final long start;
    /**
     * duration and frames stay writable so they can be set once known. equals depends on them, but
     * hashCode does not.
     */
    public long duration;
    public long frames;
    public Object tag;

    public MediaTrackInfo(final int id, final int type, final int codec, final byte[] codecConfig) {
        this(id, type, codec, codecConfig, 0);
    }

    public MediaTrackInfo(
            final int id,
            final int type,
            final int codec,
            final byte[] codecConfig,
            final long start
    ) {
        this(id, type, codec, codecConfig, start, UNKNOWN_DURATION, UNKNOWN);
    }

    /**
     * This overload and the five-argument one both end in long parameters, and the argument count
     * decides between start and duration-plus-frames. Here start is 0.
     */
    public MediaTrackInfo(
            final int id,
            final int type,
            final int codec,
            final byte[] codecConfig,
            final long duration,
            final long frames
    ) {
        this(id, type, codec, codecConfig, 0, duration, frames);
    }

    public MediaTrackInfo(
            final int id,
            final int type,
            final int codec,
            final byte[] codecConfig,
            final long start,
            final long duration,
            final long frames
    ) {
        this.tag = null;
        this.id = id;
        this.type = type;
        this.codec = codec;
        // The array is stored by reference, not copied, so later changes to it show in this track
        // and in any copy made from it.
        this.codecConfig = codecConfig;
        this.start = start;
        this.duration = duration;
        this.frames = frames;
    }

    /**
     * Copies every field except tag, which starts null; codecConfig is the same array instance as
     * in the source.
     */
    public MediaTrackInfo(final MediaTrackInfo trackInfo) {
        this.tag = null;
        this.id = trackInfo.id;
        this.type = trackInfo.type;
        this.codec = trackInfo.codec;
        this.codecConfig = trackInfo.codecConfig;
        this.start = trackInfo.start;
        this.duration = trackInfo.duration;
        this.frames = trackInfo.frames;
    }

    public void setDurationAndFrames(final long duration, final long frames) {
        this.duration = duration;
        this.frames = frames;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (!(object instanceof MediaTrackInfo)) {
            return false;
        }

        MediaTrackInfo trackInfo = (MediaTrackInfo) object;

        if (this.id != trackInfo.id) {
            return false;
        }
        if (this.type != trackInfo.type) {
            return false;
        }
        if (this.codec != trackInfo.codec) {
            return false;
        }
        // Compares the configuration bytes by content; two null arrays count as equal.
        if (!Arrays.equals(this.codecConfig, trackInfo.codecConfig)) {
            return false;
        }
        if (this.start != trackInfo.start) {
            return false;
        }
        if (this.duration != trackInfo.duration) {
            return false;
        }
        if (this.frames != trackInfo.frames) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashing only id stays consistent with equals, because equal tracks share an id. It also
        // stays stable while duration and frames change.
        return this.id;
    }

    @Override
    public String toString() {
        // Duration and frame count are printed only when duration is 0 or more. For example, a
        // track whose duration is still -1 prints as MediaTrackInfo [id=2,type=audio,codec=...]
        // with neither value shown.
        return new StringBuilder()
                .append("MediaTrackInfo [id=").append(this.id)
                .append(",type=").append(getTrackTypeDescription(this.type))
                .append(",codec=").append(getCodecDescription(this.codec))
                .append(this.duration >= 0 ? new StringBuilder().append(",duration=").append(this.duration).append(",frames=").append(this.frames).toString() : "")
                .append("]")
                .toString();
    }
}
