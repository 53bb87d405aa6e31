package codec2;

/**
 * An MPEG-4 Part 2 video object plane header; macroblockNumber is the first macroblock of the
 * current video packet.
 */
public final class Vop {
    public final VideoObjectLayer layer;
    public int width;
    public int height;
    public int codingType;
    public int timeIncrement;
    public int coded;
    public int intraDcVlcThreshold;
    public int quantizer;
    public int forwardFcode;
    public int macroblockNumber;

    public Vop(VideoObjectLayer layer) {
        this.layer = layer;
    }

    /** The complexity estimation values of a VOP (read and dropped). */
    public static final class Estimation {
    }
}
