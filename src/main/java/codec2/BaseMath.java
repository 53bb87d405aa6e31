package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public class BaseMath {

    // Ogg page lacing: the last element of sizes counts the sizes held before it.
    public static void recordSample(final int[] sizes, final int size) {
        sizes[sizes[sizes.length - 1]++] = size;
    }

    public static void clearSizes(final int[] sizes) {
        sizes[sizes.length - 1] = 0;
    }


    // Huffman trees (AAC books; the MPEG video tables use buildTree too)
    /** A binary tree holding each code at the leaf its bits (first bit highest) lead to. */
    public static TreeNode buildTree(final Code[] codes) {
        final TreeNode root = new TreeNode();
        for (final Code code : codes) {
            root.insert(code);
        }
        return root;
    }

    /**
     * A table for reading a tree four bits at a time: entry i is the node the bits of i lead to
     * from the root, or the leaf met before them; entry 16 is the root.
     */
    public static TreeNode[] buildLookup(final TreeNode root) {
        final TreeNode[] table = new TreeNode[17];
        for (int i = 0; i < 16; i++) {
            TreeNode node = root;
            for (int b = 3; b >= 0 && node != null && node.value == null; b--) {
                node = node.getChild((i >> b) & 1);
            }
            table[i] = node;
        }
        table[16] = root;
        return table;
    }
}
