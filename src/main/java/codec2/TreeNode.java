/*
 * A binary prefix-code tree. insert walks a Code's bits from the most significant down, creating
 * nodes as needed, and stores the Code where the bits run out. A duplicate code replaces the
 * earlier value, and getChild follows one bit.
 */
package codec2;

public final class TreeNode{
    public TreeNode zero = null;
    public TreeNode one = null;
    public Object value;

    public final TreeNode getChild(int bit) {
        return bit == 0 ? zero : one;
    }

    public final void insert(Code code) {
        byte n = code.length;
        int bits = code.bits;
        Code value = code;
        int bitMask = bits;
        int len = n;
        TreeNode node = this;
        do {
            if (len != 0) {
                TreeNode tree;
                // For length 3 the tested masks are 4, 2 and 1, so "110" goes one, one, zero.
                if ((bitMask & 1 << len - 1) == 0) {
                    if (node.zero == null) {
                        node.zero = new TreeNode();
                    }
                    tree = node.zero;

                } else {

                    if (node.one == null) {
                        node.one = new TreeNode();
                    }
                    tree = node.one;

                }
                node = tree;
                --len;

            } else {
                node.value = value;
                return;

            }
        } while (true);
    }

}
