/*
 * Frame header holding the 24-bit tag and a width and height. Key frames take their size from the
 * stream, while inter frames copy it from the previous header, or use 0 when there is none.
 */
package codec2;

public final class FrameHeader2 {
    public final int tag;
    private int width;
    private int height;

    public FrameHeader2(final int tag, final int width, final int height) {
        this.tag = tag;
        this.width = width;
        this.height = height;
    }

    public FrameHeader2(final int tag, final FrameHeader2 prevHeader) {
        this.tag = tag;
        width = prevHeader == null ? 0 : prevHeader.width;
        height = prevHeader == null ? 0 : prevHeader.height;
    }

    public final boolean isKeyFrame() {
        return (tag & 1) == 0;
    }

    public final int getWidth() {
        // Only the low 14 bits are the dimension; higher bits are masked off.
        return width & ((1<<14)-1);
    }

    public final int getHeight() {
        return height & ((1<<14)-1);
    }

    public final int getMacroblockWidth() {
        // Rounds up to whole 16-pixel macroblocks, e.g. width 100 gives (100 + 15) >> 4 = 7.
        return (getWidth() + 15) >> 4;
    }

    public final int getMacroblockHeight() {
        return (getHeight() + 15) >> 4;
    }
}
