/*
 * Extends Code with a short tag; an int tag outside the short range wraps.
 */
package codec2;

public final class ShortTaggedRef extends Code {
    public final short tag;
    public ShortTaggedRef(int tag, int first, int second) {
        super(first, second);
        this.tag = (short) tag;
    }

}
