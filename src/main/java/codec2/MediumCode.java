/*
 * Pairs an immutable int value with a code string handed to Code.
 */
package codec2;

public final class MediumCode extends Code {

    public final int value;

    public MediumCode(int value, String code) {
        super(code);
        this.value = value;
    }
}
