/*
 * Distinct Code subtype that only passes its string value to Code.
 */
package codec2;

public final class UnaryCode extends Code {
    public UnaryCode(final String value) {
        super(value);
    }
}
