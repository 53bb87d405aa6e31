/*
 * Couples a code string with an int and an int array. The decoder adjusts the quantizer only when
 * intValue is 4.
 */
package codec2;

public final class IntArrayCode extends Code {
    public final int intValue;
    public final int[] chromaFlags;

    public IntArrayCode(int intValue, int[] values, String codeString) {
        super(codeString);

        this.intValue = intValue;
        this.chromaFlags = values;
    }
}
