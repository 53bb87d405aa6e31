/*
 * Describes the picture format of a video track: its size, bit depth and optional palette.
 * Equality and hashing use only width and height, so 640x480 at depth 24 equals 640x480 at depth 8
 * with a palette. tag is the only mutable field.
 */
package com.quanoria.uv.media.core;

public final class VideoTrackInfo {
    /**
     * Takes only the frame's size, so depth is the default 24 and palette is null.
     */
    public static VideoTrackInfo getVideoTrackInfo(final VideoFrame videoFrame) {
        return new VideoTrackInfo(videoFrame.width, videoFrame.height);
    }

    public final int    width;
    public final int    height;
    public final int    depth;
    public final int[]  palette;
    public       Object tag = null;

    public VideoTrackInfo(final int width, final int height) {
        this(width, height, 24, null);
    }

    public VideoTrackInfo(final int width, final int height, final int depth, final int[] palette) {
        this.width   = width;
        this.height  = height;
        this.depth   = depth;
        this.palette = palette;
    }

    @Override
    public final boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (!(object instanceof VideoTrackInfo)) {
            return false;
        }

        VideoTrackInfo videoTrackInfo = (VideoTrackInfo) object;

        if (this.width != videoTrackInfo.width) {
            return false;
        }
        if (this.height != videoTrackInfo.height) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // For example, 640x480 hashes to 640 * 31 + 480 = 20320. Equal sizes always give equal
        // hashes, which matches equals.
        return (this.width * 31) + this.height;
    }

    @Override
    public final String toString() {
        return new StringBuilder().append("VideoTrackInfo [").append(this.width).append("x").append(this.height).append("]").toString();
    }
}
