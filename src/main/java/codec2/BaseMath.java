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

    // MPEG-2, H.263, Sorenson Spark and MPEG-4 Part 2: VLC trees and their lookup tables
    public static TreeNode buildTree(Code[] codes) {
        TreeNode root = new TreeNode();
        for (Code code : codes) {
            root.insert(code);
        }
        return root;
    }

    // Each entry is the node reached by the index's bits (MSB first), or the leaf met before.
    public static TreeNode[] fillTreeArray(TreeNode root, TreeNode[] out, int start, int count) {
        int bits = Integer.numberOfTrailingZeros(out.length);
        for (int i = start; i < start + count; i++) {
            TreeNode node = root;
            for (int b = bits - 1; b >= 0 && node != null && node.value == null; b--) {
                node = node.getChild((i >> b) & 1);
            }
            out[i] = node;
        }
        return out;
    }

    public static Code readCode(bitstream.BitReader r, TreeNode tree) {
        return readCode(r, tree, 32);
    }

    public static Code readCode(bitstream.BitReader r, TreeNode tree, int maxBits) {
        TreeNode node = tree;
        for (int n = 0; node != null && node.value == null && n < maxBits; n++) {
            node = node.getChild(r.readBit());
        }
        if (node == null || node.value == null) {
            throw new IllegalStateException("Invalid variable-length code");
        }
        return (Code) node.value;
    }

    // Peeks `bits` bits into a fillTreeArray table, then walks the tree on for longer codes.
    public static Code readCodeLimited(bitstream.BitReader r, TreeNode[] lookup, int bits, int maxBits) {
        TreeNode node = lookup[r.peekBits(bits)];
        if (node != null && node.value != null) {
            Code code = (Code) node.value;
            r.skipBits(code.length);
            return code;
        }
        r.skipBits(bits);
        for (int n = bits; node != null && node.value == null && n < maxBits; n++) {
            node = node.getChild(r.readBit());
        }
        if (node == null || node.value == null) {
            throw new IllegalStateException("Invalid variable-length code");
        }
        return (Code) node.value;
    }

    // H.263 and Sorenson Spark: picture reconstruction from the parsed macroblocks
    public static void decodeIntra(byte[][] planes, int stride, int quant, java.util.List<Block> blocks, int[] coeffs) {
        for (Block block : blocks) {
            if (block instanceof GobHeader) {
                quant = ((GobHeader) block).quant;
                continue;
            }
            MacroBlock mb = (MacroBlock) block;
            quant = MpegTables.adjustQuant(quant, mb.blockIndex);
            MacroblockReconstructor.reconstructIntraMb(planes, stride, quant, mb, coeffs);
        }
    }

    public static void decodeInter(byte[][] cur, byte[][] ref, int width, int height, int quant, boolean unrestricted, java.util.List<Block> blocks, int[] coeffs, byte[] lumaScratch, byte[] chromaScratch) {
        MotionVector[][] rows = new MotionVector[2][width / 16 + 2];
        MotionVector[][][] history = new MotionVector[2][width / 16 + 2][];
        for (int i = 0; i < rows[0].length; i++) {
            rows[0][i] = MotionVector.ZERO;
            rows[1][i] = MotionVector.ZERO;
        }
        ArrayOps.copyPlanes(ref, cur);
        int gobRow = 0;
        for (Block block : blocks) {
            if (block instanceof GobHeader) {
                quant = ((GobHeader) block).quant;
                gobRow = block.y;
                continue;
            }
            int column = block.x / 16 + 1;
            quant = MpegTables.adjustQuant(quant, block.type == 0 ? ((MacroBlock) block).blockIndex : ((PictureBlock) block).blockCount);
            if (column == 1 && block.y != 0) {
                MotionVector[] tmp = rows[0];
                rows[0] = rows[1];
                rows[1] = tmp;
                MotionVector[][] tmpHistory = history[0];
                history[0] = history[1];
                history[1] = tmpHistory;
                for (int i = 0; i < rows[1].length; i++) {
                    rows[1][i] = MotionVector.ZERO;
                    history[1][i] = null;
                }
            }
            if (block.type == 0) {
                block.mv = MotionVector.ZERO;
                rows[1][column] = MotionVector.ZERO;
                MacroblockReconstructor.reconstructIntraMb(cur, width, quant, (MacroBlock) block, coeffs);
                continue;
            }
            PictureBlock pb = (PictureBlock) block;
            ValueRange range = pb.range;
            boolean topRow = block.y == gobRow;
            if (pb.ranges == null) {
                MotionVector mv = MotionVector.ZERO;
                if (range != null) {
                    mv = topRow ? MacroblockReconstructor.predictMv(range, rows[1][column - 1])
                        : MacroblockReconstructor.medianMv(range, rows[1][column - 1], rows[0][column], rows[0][column + 1]);
                }
                block.mv = mv;
                rows[1][column] = mv;
                if (pb.vlcCode != null) {
                    if (!mv.isZero()) {
                        MacroblockReconstructor.reconstructInterLuma(cur, ref, width, height, pb, lumaScratch, chromaScratch);
                    }
                    MacroblockReconstructor.reconstructInterResidual(cur, width, quant, pb, coeffs);
                }
            } else {
                MotionVector[] mvs = topRow ? MacroblockReconstructor.predictSplitMvs(range, pb.ranges, column, rows, history)
                    : MacroblockReconstructor.predictSplitMvsEdge(range, pb.ranges, column, rows, history);
                int sumX = 0;
                int sumY = 0;
                for (MotionVector mv : mvs) {
                    sumX += mv.mvX;
                    sumY += mv.mvY;
                }
                block.mv = new MotionVector(sumX / 4, sumY / 4);
                rows[1][column] = block.mv;
                history[1][column] = mvs;
                MacroblockReconstructor.reconstructInterSplit(cur, ref, width, height, pb, mvs, chromaScratch);
                MacroblockReconstructor.reconstructInterResidual(cur, width, quant, pb, coeffs);
            }
        }
    }
}
