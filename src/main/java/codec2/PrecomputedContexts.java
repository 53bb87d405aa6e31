package codec2;

/**
 * Context source that preallocates its tables and state buffers once,
 * indexed by the low 8 bits of the requested id, and reuses them.
 * <p/>
 * <b>Note:</b> This class is <b>not thread-safe</b>.
 *
 * @see ContextSource
 */
public final class PrecomputedContexts extends ContextSource {


    /** Initial state bytes for 24-entry tables. */
    private static final byte[] initBytes24 = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            2, 2, 2, 2, 2, 2, 2, 2};

    /** Initial state bytes for 8-entry tables. */
    private static final byte[] initBytes8 = {-1, -1, -1, -1, 2, 2, 2, 2};

    /** Initial entries for 24-entry tables (16 set + 8 empty). */
    private static final Version[] initStates = {Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, null, null, null, null, null, null, null, null};

    /** Initial entries for 8-entry tables. */
    private static final Version[] initStates8Table = {Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, null, null, null, null};

    /** Backing arrays for the primary table. */
    private final int[][][] ctxBufA;

    /** Backing arrays for the secondary table. */
    private final int[][][] ctxBufB;

    /** Backing arrays for sub-context bank 0, table 0. */
    private final int[][][] ctxBufC;

    /** Backing arrays for sub-context bank 1, table 0. */
    private final int[][][] ctxBufD;

    /** Backing arrays for sub-context bank 0, table 1. */
    private final int[][][] ctxBufE;

    /** Backing arrays for sub-context bank 1, table 1. */
    private final int[][][] ctxBufF;

    private final ContextSet scratchResult;

    /**
     * Per-id byte arrays for initStates24/initStates8, avoiding allocation.
     */
    private final byte[][] stateBytes;

    /**
     * Preallocated table sets, one per id (0-255).
     */
    private final ContextSet[] resultPool;

    public PrecomputedContexts() {
        this.ctxBufA = new int[1][2][16];
        this.ctxBufB = new int[16][2][16];
        this.ctxBufC = new int[1][2][16];
        this.ctxBufD = new int[4][2][16];
        this.ctxBufE = new int[1][2][16];
        this.ctxBufF = new int[4][2][16];
        this.scratchResult = new ContextSet();
        this.stateBytes = new byte[256][24];
        this.resultPool = new ContextSet[256];

        for (int i = 0; i < 256; i++) {
            final ContextSet result = new ContextSet();
            final EntryTable primary = new EntryTable(new Version[24], ctxBufA);
            final EntryTable secondary = new EntryTable(new Version[24], ctxBufB);

            final EntryTable[][] context = new EntryTable[2][];

            // Sub-context bank 0.
            final EntryTable[] bankA = new EntryTable[2];
            bankA[0] = new EntryTable(new Version[1], ctxBufC);
            bankA[1] = new EntryTable(new Version[1], ctxBufE);
            context[0] = bankA;

            // Sub-context bank 1.
            final EntryTable[] bankB = new EntryTable[2];
            bankB[0] = new EntryTable(new Version[8], ctxBufD);
            bankB[1] = new EntryTable(new Version[8], ctxBufF);
            context[1] = bankB;

            result.assign(primary, secondary, context);
            this.resultPool[i] = result;
        }
    }

    /**
     * Returns the 24 initial state bytes in a preallocated per-id array.
     */
    @Override
    public final byte[] initStates24(int id) {
        final byte[] buf = stateBytes[id & 0xFF];
        System.arraycopy(initBytes24, 0, buf, 0, 24);
        return buf;
    }

    /**
     * Returns the 8 initial state bytes in a preallocated per-id array.
     */
    @Override
    public final byte[] initStates8(int id) {
        final byte[] buf = stateBytes[id & 0xFF];
        System.arraycopy(initBytes8, 0, buf, 0, 8);
        return buf;
    }

    /**
     * Resets the preallocated tables for the given id and returns them.
     *
     * @param parity    id; its low 8 bits select the preallocated set
     * @param modeBits  mode bits selecting which sub-context banks are used
     * @param isPrimary whether the primary table is reset
     * @return the shared {@link ContextSet}
     */
    @Override
    public final ContextSet createContexts(int parity, int modeBits, boolean isPrimary) {
        final int typeId = parity & 0xFF;
        final ContextSet result = this.resultPool[typeId];

        if (isPrimary) {
            System.arraycopy(initStates, 0, result.primary.entries, 0, 24);
        }
        System.arraycopy(initStates, 0, result.secondary.entries, 0, 24);

        EntryTable[][] context = contextsByType;

        if (modeBits != 0) {
            context = new EntryTable[2][];
            if ((modeBits & 3) != 0) {
                context[0] = result.subCtx[0];
            }
            if ((modeBits & 2) != 0) {
                System.arraycopy(initStates8Table, 0, result.subCtx[1][0].entries, 0, 8);
                System.arraycopy(initStates8Table, 0, result.subCtx[1][1].entries, 0, 8);
                context[1] = result.subCtx[1];
            }
        }

        this.scratchResult.assign(result.primary, result.secondary, context);
        return this.scratchResult;
    }
}
