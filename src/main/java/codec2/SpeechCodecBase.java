/*
 * Holds the decoding state of a Speex sub-band layer: a sub-mode table filled by one of the two
 * init methods, the LPC, LSP and excitation arrays that configure allocates, and the pair of QMF
 * filters with their memories that join the bands. configure must run before getRightSamples,
 * which otherwise reads a null excitation array, while the other getters would return 0 or null.
 * The nested classes wrap jspeex's high-band LSP unquantiser, its LSP-to-LPC conversion and its
 * upsampling filter, so subclasses reach them through one field each.
 */
package codec2;

import org.xiph.speex.Codebook;
import org.xiph.speex.Filters;
import org.xiph.speex.HighLspQuant;
import org.xiph.speex.Lsp;

/**
 * State of the Speex sub-band (wideband and ultra-wideband) layer: its sub-modes, LPC and
 * excitation buffers, and the QMF synthesis that joins its band to the inner decoder's.
 */
public abstract class SpeechCodecBase {
    /**
     * Tap count of the QMF filters: it sizes both filter memories and is passed to fir_mem_up as
     * the filter order.
     */
    protected static final int QMF_ORDER = 64;

    protected int mode;
    protected SubMode[] modes;
    /**
     * Set to 1 here and again by every configure call.
     */
    protected int firstFrame = 1;
    protected int frameLength;
    protected int subframeSize;
    protected int subframes;
    protected int order;
    protected int outLength;
    protected float gainScale;
    /**
     * Start of the current frame within excitation; getRightSamples reads frameLength samples from
     * here, so bufferOffset + frameLength must stay within the bufferSize given to configure.
     */
    protected int bufferOffset;

    protected float[] bitBuffer;
    protected float[] excitation;
    protected float[] synth;
    protected float[] lpc;
    protected float[] lsp;
    protected float[] currentParams;
    protected float[] prevParams;
    protected float[] workspace;
    protected float[] weightA;
    protected float[] weightB;
    protected float[] weightC;
    protected float[] energySum;

    /**
     * These are references to jspeex's Codebook arrays, not copies, so writing into them would
     * change the library's tables.
     */
    protected final float[] coeffA = Codebook.h0;
    protected final float[] coeffB = Codebook.h1;
    protected float[] outA;
    protected float[] outB;
    protected float[] stateA;
    protected float[] stateB;

    protected final LspConverter lspConverter = new LspConverter();
    protected final BandFilter bandFilter = new BandFilter();

    /** Wideband sub-modes, over a narrowband inner decoder. */
    public void initNarrowband() {
        final LspQuantizer lsp = new LspQuantizer();
        final PulseCodebook lowRate = new PulseCodebook(10, 4, Codebook.hexc_10_32_table, 5, 0);
        final PulseCodebook highRate = new PulseCodebook(8, 5, Codebook.hexc_table, 7, 1);
        // All four sub-modes share one LspQuantizer, and modes 3 and 4 share one PulseCodebook, so
        // any state inside those objects carries across modes; slot 0 and slots 5 to 7 stay null.
        this.modes = new SubMode[8];
        this.modes[1] = new SubMode(lsp, null, 0, 0.75F, 0.75F);
        this.modes[2] = new SubMode(lsp, lowRate, 0, 0.85F, 0.6F);
        this.modes[3] = new SubMode(lsp, highRate, 0, 0.75F, 0.7F);
        this.modes[4] = new SubMode(lsp, highRate, 1, 0.75F, 0.75F);
    }

    /** Ultra-wideband sub-modes, over a wideband inner decoder. */
    public void initWideband() {
        // Only sub-mode 1 is filled, with no codebook; the other seven slots are null.
        this.modes = new SubMode[8];
        this.modes[1] = new SubMode(new LspQuantizer(), null, 0, 0.75F, 0.75F);
    }

    /** Sizes the buffers: the output frame is twice frameLength; bufferSize is the excitation history. */
    public void configure(final int frameLength, final int subframeSize, final int order, final int bufferSize, final float gainScale) {
        this.frameLength = frameLength;
        this.subframeSize = subframeSize;
        // Integer division: frameLength 160 with subframeSize 40 gives 4, any remainder is
        // dropped, and a subframeSize of 0 throws ArithmeticException.
        this.subframes = frameLength / subframeSize;
        this.order = order;
        // frameLength 160 gives 320 output samples, which is the size of synth and of both QMF
        // output buffers.
        this.outLength = 2 * frameLength;
        this.gainScale = gainScale;
        // Each call replaces every buffer and filter memory with new zeroed arrays, so
        // reconfiguring restarts decoding from a blank state.
        this.firstFrame = 1;
        this.bitBuffer = new float[frameLength];
        this.excitation = new float[bufferSize];
        this.synth = new float[this.outLength];
        this.lpc = new float[order + 1];
        this.lsp = new float[order];
        this.currentParams = new float[order];
        this.prevParams = new float[order];
        this.workspace = new float[5 * order];
        this.weightA = new float[order + 1];
        this.weightB = new float[order + 1];
        this.weightC = new float[order + 1];
        // Holds one value per subframe and is handed out as is by getLeftSamples.
        this.energySum = new float[this.subframes];
        this.outA = new float[this.outLength];
        this.outB = new float[this.outLength];
        this.stateA = new float[QMF_ORDER];
        this.stateB = new float[QMF_ORDER];
    }

    /**
     * Returns outLength, the sample count of one output frame, and 0 before configure.
     */
    public int getChannelCount() {
        return this.outLength;
    }

    public boolean isEnded() {
        return false;
    }

    /**
     * Returns the live array, so a caller's writes change this object's state.
     */
    public float[] getLeftSamples() {
        return this.energySum;
    }

    /** The excitation at the output rate: every second sample, doubled. */
    public float[] getRightSamples() {
        // Odd slots stay 0: with frameLength 2 and excitation values 0.5 and 1.0 at bufferOffset,
        // the result is 1.0, 0, 2.0, 0.
        final float[] out = new float[this.outLength];
        for (int i = 0; i < this.frameLength; i++) {
            out[2 * i] = 2.0F * this.excitation[this.bufferOffset + i];
        }
        return out;
    }

    public float[] getCenterSamples() {
        // Builds a new array on each call, with the same values as getRightSamples.
        return getRightSamples();
    }

    /** The parameters of one sub-band mode. */
    public static final class SubMode {
        public final LspQuantizer lspQuantizer;
        public final CodebookBase codebook;
        public final int hasNoise;
        public final float weightHigh;
        public final float weightLow;

        /**
         * codebook may be null, as in sub-mode 1; hasNoise is 0 or 1 in the tables built above.
         */
        public SubMode(final LspQuantizer lspQuantizer, final CodebookBase codebook, final int hasNoise, final float weightHigh, final float weightLow) {
            this.lspQuantizer = lspQuantizer;
            this.codebook = codebook;
            this.hasNoise = hasNoise;
            this.weightHigh = weightHigh;
            this.weightLow = weightLow;
        }
    }

    /** The high-band LSP quantiser: jspeex's HighLspQuant. */
    public static final class LspQuantizer {
        private final HighLspQuant quant = new HighLspQuant();

        public void unquantize(final float[] lsp, final int order, final BitReader2 reader) {
            this.quant.unquant(lsp, order, reader);
        }
    }

    /** LSP to LPC conversion: jspeex's Lsp. */
    public static final class LspConverter {
        private final Lsp lsp = new Lsp();

        public void convert(final float[] lsp, final float[] lpc, final int order) {
            this.lsp.lsp2lpc(lsp, lpc, order);
        }
    }

    /** QMF synthesis: upsamples by two through a 64-tap filter with memory (jspeex's Filters). */
    public static final class BandFilter {
        private final Filters filters = new Filters();

        /**
         * memory carries the filter state between calls, so each band needs its own array of
         * QMF_ORDER values, which is how stateA and stateB are sized.
         */
        public void apply(final float[] in, final float[] coefficients, final float[] out, final int length, final float[] memory) {
            this.filters.fir_mem_up(in, coefficients, out, length, QMF_ORDER, memory);
        }
    }
}
