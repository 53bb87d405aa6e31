/*
 * Stores one packed int per block; getMode reads bits 25 to 28, and every mode up to 4 counts as
 * intra.
 */
package codec2;

public class Block2 {
    private int bits;

    protected Block2(final int bits) {
        this.bits = bits;
    }

    public final int getMode() {
        return (bits >> 25) & ((1 << 4) - 1);
    }

    public final boolean isIntra() {
        return getMode() <= 4;
    }
}
