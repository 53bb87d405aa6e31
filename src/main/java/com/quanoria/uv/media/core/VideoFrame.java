/*
 * Holds one picture as an int per pixel, together with its size and a timestamp. Every field
 * except tag is final, but each constructor stores the rgb array by reference rather than copying
 * it. Constructors without a timestamp use 0.
 */
package com.quanoria.uv.media.core;

public final class VideoFrame {
    public final long timestamp;
    public final int width, height;
    public final int[] rgb;
    public Object tag = null;

    /**
     * Re-stamps an existing frame. The new frame shares the old one's pixel array and tag, so a
     * pixel change made through either frame shows in both.
     */
    public VideoFrame(
            final long timestamp,
            final VideoFrame videoFrame) {
        this(timestamp, videoFrame.width, videoFrame.height, videoFrame.rgb, videoFrame.tag);
    }

    public VideoFrame(
            final long     timestamp,
            final int      width,
            final int      height,
            final int[]    rgb) {
        this(timestamp, width, height, rgb, null);
    }

    public VideoFrame(
            final long     timestamp,
            final int      width,
            final int      height,
            final int[]    rgb,
            final Object   tag) {
        this.timestamp = timestamp;
        this.width     = width;
        this.height    = height;
        this.rgb       = rgb;
        this.tag       = tag;
    }

    /**
     * Allocates a zero-filled width * height buffer; for example, 32 by 16 gives 512 ints.
     */
    public VideoFrame(final int width, final int height) {
        this(width, height, new int[width * height]);
    }

    public VideoFrame(final int width, final int height, final int[] rgb) {
        this(0, width, height, rgb);
    }

    public VideoFrame(final int width, final int height, final int[] rgb, final Object tag) {
        this(0, width, height, rgb, tag);
    }

    @Override
    public final String toString() {
        return new StringBuilder().append("VideoFrame [").append(this.width).append("x").append(this.height).append(", ").append(this.timestamp).append("]").toString();
    }
}
