/*
 * Stores a code's value doubled and truncated toward zero, so 1.5 becomes 3 and 0.75 becomes 1.
 */
package codec2;

public final class HalfValueCode extends Code {
    public final int halfValue;

    public HalfValueCode(double dblValue, String codeString){
        super(codeString);

        this.halfValue = (int) (dblValue * 2.0);
    }
}
