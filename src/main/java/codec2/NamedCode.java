/*
 * A Code whose name is the bit string it was built from.
 */
package codec2;

public class NamedCode extends Code {
    public final String name;

    public NamedCode() {
        this.name = "";
    }

    public NamedCode(String bits) {
        super(bits.length(), parseBits(bits));
        this.name = bits;
    }
}
