/*
 * Distinct Code subtype that only passes its string value to Code.
 */
package codec2;

public final class AddressIncrementCode extends Code {
    public AddressIncrementCode(final String value) {
        super(value);
    }
}
