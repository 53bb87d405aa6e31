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

    // MPEG-2 video: block and vector syntax, dequantisation, frames
    private static final int[] ZIGZAG_INVERSE = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            ZIGZAG_INVERSE[Tables2.ZIGZAG_8X8[i]] = i;
        }
    }

    public static int readDcDifferential(bitstream.BitReader r, int size) {
        int bits = r.readBits(size);
        return bits < (1 << (size - 1)) ? bits - (1 << size) + 1 : bits;
    }

    public static java.util.List<RunLevel> readIntraBlockTableZero(bitstream.BitReader r, java.util.List<RunLevel> list) {
        return readRunLevels(r, list, CodeTables.acTables, CodeTables.acTables);
    }

    public static java.util.List<RunLevel> readIntraBlockTableOne(bitstream.BitReader r, java.util.List<RunLevel> list) {
        return readRunLevels(r, list, CodeTables.escapeTables, CodeTables.escapeTables);
    }

    public static java.util.List<RunLevel> readNonIntraBlock(bitstream.BitReader r, java.util.List<RunLevel> list) {
        return readRunLevels(r, list, CodeTables.dcChromaTables, CodeTables.acTables);
    }

    // Until end_of_block; an escape is a 6-bit run and a 12-bit signed level.
    private static java.util.List<RunLevel> readRunLevels(bitstream.BitReader r, java.util.List<RunLevel> list, TreeNode[] first, TreeNode[] next) {
        TreeNode[] table = first;
        while (true) {
            RunLevel code = (RunLevel) readCodeLimited(r, table, 8, 17);
            table = next;
            if (code == CodecTables.escapeA || code == CodecTables.escapeB) {
                return list;
            }
            if (code == CodecTables.escapeC) {
                int run = r.readBits(6);
                int level = r.readBits(12);
                code = new RunLevel(run, level >= 2048 ? level - 4096 : level);
            }
            list.add(code);
        }
    }

    // motion_vectors(s): motionType is frame_motion_type (1..3) or 4 + field_motion_type.
    public static void readMotionVectors(MotionVector[] out, int idx, bitstream.BitReader r, int[][][] pmv, int[][] dmv, int motionType, int[] fcode, int s, int topFieldFirst, int stwc) {
        boolean framePicture = motionType < 4;
        int type = motionType & 3;
        boolean dual = type == 3;
        if (framePicture ? type != 1 : type != 2) {
            boolean field = !framePicture || type != 2;
            if (field && !dual) {
                r.readBit();
            }
            out[idx] = readMotionVector(r, pmv[0][s], dmv[0], fcode, dual, framePicture && field);
        } else {
            for (int i = 0; i < 2; i++) {
                r.readBit();
                out[idx + i] = readMotionVector(r, pmv[i][s], dmv[i], fcode, false, framePicture);
            }
        }
    }

    private static MotionVector readMotionVector(bitstream.BitReader r, int[] pmv, int[] dmv, int[] fcode, boolean dual, boolean fieldInFrame) {
        int[] vector = new int[2];
        for (int t = 0; t < 2; t++) {
            int code = ((EscapeCode) readCodeLimited(r, CodeTables.dcLumaTables, 8, 11)).value;
            int rSize = fcode[t] - 1;
            int residual = rSize != 0 && code != 0 ? r.readBits(rSize) : 0;
            if (dual) {
                dmv[t] = ((MediumCode) readCode(r, CodeTables.cbpVlcTable)).value;
            }
            int[] range = CodecTables.offsetTable[rSize];
            int delta = code;
            if (range[0] != 1 && code != 0) {
                delta = (Math.abs(code) - 1) * range[0] + residual + 1;
                if (code < 0) {
                    delta = -delta;
                }
            }
            boolean halve = t == 1 && fieldInFrame;
            int value = (halve ? pmv[t] >> 1 : pmv[t]) + delta;
            if (value < range[1]) {
                value += range[3];
            }
            if (value > range[2]) {
                value -= range[3];
            }
            pmv[t] = halve ? value * 2 : value;
            vector[t] = value;
        }
        return new MotionVector(vector[0], vector[1]);
    }

    // 64 weights in zigzag order.
    public static int[] readQuantMatrix(bitstream.BitReader r) {
        int[] matrix = new int[64];
        for (int i = 0; i < 64; i++) {
            matrix[i] = r.readBits(8);
        }
        return matrix;
    }

    public static byte[][][] createFrames420(int count, int width, int height) {
        return ArrayOps.allocPlanes(count, width, height);
    }

    public static byte[][][] createFrames422(int count, int width, int height) {
        byte[][][] frames = new byte[count][][];
        for (int i = 0; i < count; i++) {
            frames[i] = new byte[][]{new byte[width * height], new byte[width * height / 2], new byte[width * height / 2]};
        }
        return frames;
    }

    public static byte[][][] createFrames444(int count, int width, int height) {
        byte[][][] frames = new byte[count][][];
        for (int i = 0; i < count; i++) {
            frames[i] = new byte[][]{new byte[width * height], new byte[width * height], new byte[width * height]};
        }
        return frames;
    }

    // Intra: DC times dcMult, AC = (2 QF W q) / 32, saturation and mismatch control. True when
    // only the DC is left.
    public static boolean dequantCheck(int[] out, ParseState block, int dcMult, int q, int[] weights, byte[] scan) {
        java.util.Arrays.fill(out, 0);
        out[0] = block.count * dcMult;
        int sum = out[0];
        int n = 0;
        for (RunLevel code : block.entries) {
            n += code.run + 1;
            int pos = scan[n & 63];
            int value = saturate((2 * code.level * weights[ZIGZAG_INVERSE[pos]] * q) / 32);
            out[pos] = value;
            sum += value;
        }
        if ((sum & 1) == 0) {
            out[63] ^= 1;
        }
        return block.entries.isEmpty() && out[63] == 0;
    }

    // Non-intra: ((2 QF + sign) W q) / 32. True when there is nothing to add.
    public static boolean dequantCheckInter(int[] out, ParseState block, int q, int[] weights, byte[] scan) {
        if (block == null || block.entries == null || block.entries.isEmpty()) {
            return true;
        }
        java.util.Arrays.fill(out, 0);
        int sum = 0;
        int n = -1;
        for (RunLevel code : block.entries) {
            n += code.run + 1;
            int pos = scan[n & 63];
            int value = saturate(((2 * code.level + Integer.signum(code.level)) * weights[ZIGZAG_INVERSE[pos]] * q) / 32);
            out[pos] = value;
            sum += value;
        }
        if ((sum & 1) == 0) {
            out[63] ^= 1;
        }
        return false;
    }

    private static int saturate(int value) {
        return value < -2048 ? -2048 : (value > 2047 ? 2047 : value);
    }

    // MPEG-4 Part 2: intra DC prediction and dequantisation
    public static int lumaDcScale(int q) {
        return q <= 4 ? 8 : (q <= 8 ? 2 * q : (q <= 24 ? q + 8 : 2 * q - 16));
    }

    public static int chromaDcScale(int q) {
        return q <= 4 ? 8 : (q <= 24 ? (q + 13) / 2 : q - 6);
    }

    // Predicts from the top (c) when |a - b| < |b - c|, else from the left (a); the block's DC
    // becomes F = QF * scale, which is returned.
    public static int predictDc(MacroblockInfo block, int scale, int a, int b, int c) {
        int predictor = Math.abs(a - b) < Math.abs(b - c) ? c : a;
        block.index = (block.index + (predictor + (scale >> 1)) / scale) * scale;
        return block.index;
    }

    // H.263 quantisation; coefficients in zigzag order. True when only the DC is left.
    public static boolean dequantIntra(int[] out, MacroblockInfo block, int q) {
        java.util.Arrays.fill(out, 0);
        out[0] = block.index;
        if (block.entries == null) {
            return true;
        }
        int n = 0;
        for (VlcEntry entry : block.entries) {
            n += entry.level + 1;
            int level = entry.length;
            int value = level == 0 ? 0 : q * (2 * Math.abs(level) + 1) - ((q & 1) == 0 ? 1 : 0);
            out[Tables2.ZIGZAG_8X8[n & 63]] = saturate(level < 0 ? -value : value);
        }
        return false;
    }

    // MPEG quantisation with the default intra matrix, and mismatch control.
    public static boolean dequantInter(int[] out, MacroblockInfo block, int q) {
        java.util.Arrays.fill(out, 0);
        out[0] = block.index;
        if (block.entries == null) {
            return true;
        }
        int sum = out[0];
        int n = 0;
        for (VlcEntry entry : block.entries) {
            n += entry.level + 1;
            int pos = Tables2.ZIGZAG_8X8[n & 63];
            int value = saturate((2 * entry.length * Mpeg4Util.defaultIntraMatrix[pos] * q) / 16);
            out[pos] = value;
            sum += value;
        }
        if ((sum & 1) == 0) {
            out[63] ^= 1;
        }
        return false;
    }
}
