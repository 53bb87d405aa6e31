/*
 * Immutable holder for the fourteen 32-bit fields of an AVI main header, kept in storage order.
 * BaseMath.readChunkData reads fourteen little-endian ints in sequence and passes them to the
 * constructor by position. toString prints the first ten fields with flags in hex, and leaves out
 * scale, rate, start and length.
 */
package codec2;

/**
 * The 'avih' chunk. The last four dwords are reserved in AVI; they are read and written as
 * scale, rate, start and length.
 */
public final class AviMainHeader {
    public final int microSecPerFrame;
    public final int maxBytesPerSec;
    public final int paddingGranularity;
    public final int flags;
    public final int totalFrames;
    public final int initialFrames;
    public final int streams;
    public final int suggestedBufferSize;
    public final int width;
    public final int height;
    public final int scale;
    public final int rate;
    public final int start;
    public final int length;

    /**
     * Parameters follow the on-disk dword order, so dwords read in sequence can be passed straight
     * through; since every parameter is an int, swapping two arguments compiles and silently
     * mislabels both fields.
     */
    public AviMainHeader(final int microSecPerFrame, final int maxBytesPerSec, final int paddingGranularity, final int flags,
            final int totalFrames, final int initialFrames, final int streams, final int suggestedBufferSize,
            final int width, final int height, final int scale, final int rate, final int start, final int length) {
        this.microSecPerFrame = microSecPerFrame;
        this.maxBytesPerSec = maxBytesPerSec;
        this.paddingGranularity = paddingGranularity;
        this.flags = flags;
        this.totalFrames = totalFrames;
        this.initialFrames = initialFrames;
        this.streams = streams;
        this.suggestedBufferSize = suggestedBufferSize;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.rate = rate;
        this.start = start;
        this.length = length;
    }

    @Override
    public final String toString() {
        return "AviMainHeader [microSecPerFrame=" + microSecPerFrame + ",maxBytesPerSec=" + maxBytesPerSec
                + ",paddingGranularity=" + paddingGranularity + ",flags=0x" + Integer.toHexString(flags)
                + ",totalFrames=" + totalFrames + ",initialFrames=" + initialFrames + ",streams=" + streams
                + ",suggestedBufferSize=" + suggestedBufferSize + ",width=" + width + ",height=" + height + "]";
    }
}
