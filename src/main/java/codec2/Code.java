/*
 * A bit pattern with its length in bits, used as keys in TreeNode.
 */
package codec2;

public class Code {
    public final int bits;
    public final byte length;

    /**
     * Characters are read from most significant down: each '0' (char 48) adds a 0 bit and any
     * other character a 1. So "101" gives 5, and null or empty gives -1.
     */
    public static int parseBits(String data) {
        if (data == null || data.length() == 0) { 
			return -1;
		}
        int p = 0;        
		for (int n = 0, l = data.length(); n < l; n++) {
            p = (p << 1) + (data.charAt(n) == 48 ? 0 : 1);
        }
        return p;
    }

    public Code() {
        this.bits = 0;
        this.length = 0;
    }

    public Code(String bits) {
        this.bits = parseBits(bits);
        this.length = (byte)bits.length();
    }

    public Code(int length, int bits) {
        this.bits = bits;
        this.length = (byte)length;
    }
}
