/*
 * Holds the fields of an AVI stream header as read. Every field is fixed at construction except
 * formatTag, which starts at -1 to mark it unset. toString renders type and handler as
 * four-character codes and flags in hex.
 */
package codec2;

/**
 * The 'strh' chunk. formatTag is wFormatTag of an audio stream's 'strf', set by
 * BaseMath.parseStreamFormat. A handler that is not a fourcc (1 for audio) prints as a number.
 */
public final class StreamHeader {
    public final int type;
    public final int handler;
    public final int flags;
    public final int priority;
    public final int initialFrames;
    public final int scale;
    /**
     * rate divided by scale gives units per second: rate 30000 with scale 1001 gives about 29.97
     * for a video stream.
     */
    public final int rate;
    public final int start;
    public final int length;
    public final int suggestedBufferSize;
    public final int quality;
    public final int sampleSize;
    /**
     * The four frame fields are the edges of the stream's rectangle, kept as separate ints.
     */
    public final int frameLeft;
    public final int frameTop;
    public final int frameRight;
    public final int frameBottom;
    /**
     * This is the only mutable field, so an instance can be given its tag after it is built.
     */
    public int formatTag = -1;

    public StreamHeader(final int type, final int handler, final int flags, final int priority, final int initialFrames,
            final int scale, final int rate, final int start, final int length, final int suggestedBufferSize,
            final int quality, final int sampleSize, final int frameLeft, final int frameTop, final int frameRight,
            final int frameBottom) {
        this.type = type;
        this.handler = handler;
        this.flags = flags;
        this.priority = priority;
        this.initialFrames = initialFrames;
        this.scale = scale;
        this.rate = rate;
        this.start = start;
        this.length = length;
        this.suggestedBufferSize = suggestedBufferSize;
        this.quality = quality;
        this.sampleSize = sampleSize;
        this.frameLeft = frameLeft;
        this.frameTop = frameTop;
        this.frameRight = frameRight;
        this.frameBottom = frameBottom;
    }

    @Override
    public final String toString() {
        // Integer.toHexString drops leading zeros, so a flags value of 65536 prints as 0x10000.
        return "StreamHeader [type=" + BaseMath.toFourCc(type) + ",handler=" + BaseMath.toFourCc(handler)
                + ",flags=0x" + Integer.toHexString(flags) + ",initialFrames=" + initialFrames + ",scale=" + scale
                + ",rate=" + rate + ",start=" + start + ",length=" + length + ",suggestedBufferSize="
                + suggestedBufferSize + ",quality=" + quality + ",sampleSize=" + sampleSize + ",frame=" + frameLeft
                + "," + frameTop + "," + frameRight + "," + frameBottom + "]";
    }
}
