package codec2;

/**
 * Runtime decoder lookup tables and state buffers.
 */
public final class DecoderTables {


    /**
     * Default 24-entry state template.
     */
    static final byte[] initTable24 = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            2, 2, 2, 2, 2, 2, 2, 2};

    /**
     * Default 8-entry state template.
     */
    static final byte[] initTable8 = {-1, -1, -1, -1, 2, 2, 2, 2};

    public final ContextStateBuffer ctxState = new ContextStateBuffer();
    public final short[] lookup;
    public final int[][] levels;
    public final int[][] scanTable;
    public final int[][] transform;

    /**
     * Per-type state buffers: 256 entries of 24 bytes.
     */
    final byte[][] states;

    public DecoderTables() {
        final byte[][] table = DataTables.byteTable;
        this.lookup = new short[460];
        this.levels = new int[17][16];
        this.scanTable = new int[5][64];
        this.transform = new int[16][16];
        this.states = new byte[256][24];
    }
}
