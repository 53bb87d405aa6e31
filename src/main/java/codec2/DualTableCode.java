/*
 * Pairs a code string with two parallel int arrays, the code values and their lengths, kept as
 * passed without copying.
 */
package codec2;

public final class DualTableCode extends Code {
    public final int[] codeValues;
    public final int[] codeLengths;

    public DualTableCode(int[] codeValues, int[] codeLengths, String codeString) {
        super(codeString);

        this.codeValues = codeValues;
        this.codeLengths = codeLengths;
    }
}
