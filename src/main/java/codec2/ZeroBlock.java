/*
 * A block with every bit zero, so its mode is 0 and isIntra reports true.
 */
package codec2;

public final class ZeroBlock extends Block2 {
    public ZeroBlock() {
        super(0);
    }
}
