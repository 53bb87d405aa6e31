package codec2;

/**
 * Supplies context tables and their initial state bytes.
 * <p/>
 * This base class allocates new tables on every call; {@link PrecomputedContexts}
 * reuses preallocated ones.
 */
public class ContextSource {

    /** Shared empty context banks, used when no mode bits are set. */
    protected static final EntryTable[][] contextsByType = new EntryTable[2][];
    public final int[] binCounts = new int[4];
    private final ContextSet contextSet = new ContextSet();

    public byte[] initStates24(int bufferIndex) {
        return new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 2, 2, 2, 2, 2, 2};
    }

    public byte[] initStates8(int bufferIndex) {
        return new byte[]{-1, -1, -1, -1, 2, 2, 2, 2};
    }

    /**
     * Builds fresh context tables. The returned holder is reused between calls.
     *
     * @param bufferIndex not used here
     * @param dualMode    mode bits selecting which sub-context banks are built
     * @param swapChroma  whether the primary table is built
     * @return the shared {@link ContextSet}
     */
    public ContextSet createContexts(int bufferIndex, int dualMode, boolean swapChroma) {
        final EntryTable primary = swapChroma ? new EntryTable(new Version[]{Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, null, null, null, null, null, null, null, null}, 1) : null;
        final EntryTable secondary = new EntryTable(new Version[]{Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, null, null, null, null, null, null, null, null}, 16);
        EntryTable[][] context = contextsByType;
        if (dualMode != 0) {
            context = new EntryTable[2][];
            if ((dualMode & 3) != 0) {
                context[0] = new EntryTable[]{new EntryTable(new Version[1], 1), new EntryTable(new Version[1], 1)};
            }

            if ((dualMode & 2) != 0) {
                context[1] = new EntryTable[]{new EntryTable(new Version[]{Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, null, null, null, null}, 4), new EntryTable(new Version[]{Version.ZERO, Version.ZERO, Version.ZERO, Version.ZERO, null, null, null, null}, 4)};
            }
        }

        this.contextSet.assign(primary, secondary, context);
        return this.contextSet;
    }

    /**
     * Holder for the primary, secondary and sub-context tables.
     */
    public static final class ContextSet {
        public EntryTable primary;
        public EntryTable secondary;
        public EntryTable[][] subCtx;

        public final void assign(EntryTable primary, EntryTable secondary, EntryTable[][] context) {
            this.primary = primary;
            this.secondary = secondary;
            this.subCtx = context;
        }
    }
}
