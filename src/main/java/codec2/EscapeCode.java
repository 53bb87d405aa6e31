/*
 * Pairs an immutable int value with a code string handed to Code.
 */
package codec2;

public final class EscapeCode extends Code {

    public final int value;

    public EscapeCode(int value, String code) {
        super(code);
        this.value = value;
    }
}
