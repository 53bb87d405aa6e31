/*
 * Maps a code string to a byte value, keeping only the int's low eight bits, so 200 is stored as
 * -56.
 */
package codec2;

public final class ByteCode extends Code {
    public final byte byteValue;

    public ByteCode(int intValue, String codeString){
        super(codeString);

        this.byteValue = (byte) intValue;
    }
}
