/*
 * Distinct Code subtype that only passes its string value to Code.
 */
package codec2;

public final class MotionCode extends Code {
    public MotionCode(final String value) {
        super(value);
    }
}
