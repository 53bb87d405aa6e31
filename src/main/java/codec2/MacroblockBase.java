package codec2;

/**
 * An MPEG-4 Part 2 macroblock: its number in the VOP, mcbpc, cbpy, dquant code and the blocks'
 * DC and coefficients.
 */
public class MacroblockBase {
    public final int slot;
    public final IntArrayCode typeCode;
    public final DualTableCode patternCode;
    public final int quantDelta;
    public final MacroblockInfo[] blocks;

    public MacroblockBase(int slot, IntArrayCode typeCode, DualTableCode patternCode, int quantDelta, MacroblockInfo[] blocks) {
        this.slot = slot;
        this.typeCode = typeCode;
        this.patternCode = patternCode;
        this.quantDelta = quantDelta;
        this.blocks = blocks;
    }
}
