/*
 * Carries the macroblock parameters passed to the decoder: the base class holds the slot, type and
 * value codes, quantizer delta and block records, and this adds a picture code.
 */
package codec2;

public final class MacroblockParams extends MacroblockBase {
    public final int pictureCode;

    public MacroblockParams(int slot, IntArrayCode typeCode, DualTableCode valueCode, int quantDelta, MacroblockInfo[] blocks, int pictureCode) {
        super(slot, typeCode, valueCode, quantDelta, blocks);

        this.pictureCode = pictureCode;
    }
}
