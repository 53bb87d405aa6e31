/*
 * Holds one channel's decoding state: scalar settings, sample and code buffers, small histories, a
 * range coder, an optional Huffman table, and nested LspState, LspTable and CodebookState objects
 * that live as long as the channel. reset returns every field and nested field to zero or null.
 * start calls reset and then seeds scale, the LSP levels and seed, and the codebook defaults.
 * start must therefore run before a channel is used, and the same object can be reused without
 * allocating new parts.
 */
package codec2;

public final class ChannelState2 {

    public int scale = 0;

    public final int[] residues = new int[320];

    public final int[] tags = new int[16];

    // up to 480
    public final short[] codes = new short[480];

    public int mode = 0;

    public byte flag = 0;

    public int gain = 0;

    public int offset = 0;

    public int step = 0;

    public int rate = 0;

    public int count = 0;

    public int width = 0;

    public int channels = 0;

    public final short[] indices = new short[16];

    public int started = 0;

    /**
     * prevTable and nextTable are null after reset until they are assigned.
     */
    public short[] prevTable;

    public short[] nextTable;

    public int phase = 0;

    public int shift = 0;

    public int total = 0;

    public short ratio = 0;

    public final int[] history = new int[3];

    public int index2 = 0;

    public final int[] history2 = new int[3];

    public final RangeCoder rangeCoder = new RangeCoder();

    public Huffman huffman = null;

    public final LspState lpc = new LspState();

    public final LspTable lsp = new LspTable();

    public int level = 0;

    public int depth = 0;

    public final CodebookState context = new CodebookState();

    ChannelState2() {}

    /**
     * Clears in place instead of reallocating, so references held to the final arrays and nested
     * objects stay valid; each clear count matches its array's length. The nested LspState,
     * LspTable and CodebookState are cleared field by field here, while the range coder uses its
     * own reset.
     */
    public final void reset() {
        scale = 0;
        ArrayOps.clearInts(residues, 320);
        ArrayOps.clearInts(tags, 16);

        ArrayOps.clearShorts(codes, 480);

        mode = 0;
        flag = 0;
        gain = 0;
        offset = 0;
        step = 0;
        rate = 0;
        count = 0;
        width = 0;
        channels = 0;

        ArrayOps.clearShorts(indices, 16);

        started = 0;
        prevTable = null;
        nextTable = null;

        phase = 0;
        shift = 0;
        total = 0;
        ratio = 0;

        ArrayOps.clearInts(history, 3);
        index2 = 0;
        ArrayOps.clearInts(history2, 3);

        rangeCoder.reset();

        huffman = null;

        {
            final LspState that = lpc;
            ArrayOps.clearBytes(that.bitsA, 4);
            ArrayOps.clearBytes(that.bitsB, 4);
            ArrayOps.clearBytes(that.table, 17);
            that.index = 0;
            that.mode = 0;
            that.flagF = 0;
            that.flagG = 0;
            that.flagH = 0;
            that.flagI = 0;
            that.flagJ = 0;
            that.flagK = 0;
        }

        {
            final LspTable that = lsp;
            ArrayOps.clearInts(that.samples, 320);
            ArrayOps.clearShorts(that.levels, 16);
            ArrayOps.clearInts(that.weights, 16);
            that.gain = 0;
            that.seed = 0;
            that.phase = 0;
        }

        level = 0;
        depth = 0;

        {
            final CodebookState that = context;
            that.lag = 0;
            ArrayOps.clearShorts(that.taps, 5);
            ArrayOps.clearShorts(that.coefficients, 16);
            that.offset = 0;
            that.count = 0;
            that.energy = 0;
            that.shift = 0;
            that.scale = 0;
            that.mode = 0;
            ArrayOps.clearInts(that.gains, 2);
            that.index = 0;
            that.step = 0;
            that.length = 0;
        }
    }

    /**
     * reset runs first, so every field not set below is zero; the method returns 0 in every case.
     */
    public final int start() {
        reset();
        started = 1;
        scale = 65536;

        {
            // Fills lsp.levels in equal steps of the div16 quotient of 32767 by channels + 1, one
            // entry per channel counted in the channels field, then zeroes lsp.gain and sets
            // lsp.seed.
            final ChannelState2 that = this;
            int i1 = MathUtil.div16(
                    32767, that.channels + 1);

            int i2 = 0;
            for (int i = 0; i < that.channels; i++) {
                i2 += i1;
                that.lsp.levels[i] = (short) i2;
            }

            that.lsp.gain = 0;
            that.lsp.seed = 3176576;
        }
        {
            // Codebook defaults: lag is rate shifted left by 7, both gains start at 65536 (the
            // same value as scale), length is 20 and step is 2.
            final ChannelState2 that = this;
            that.context.lag = MathUtil.shiftLeft(that.rate, 7);
            that.context.gains[0] = 65536;
            that.context.gains[1] = 65536;
            that.context.length = 20;
            that.context.step = 2;
        }
        return 0;
    }
}
