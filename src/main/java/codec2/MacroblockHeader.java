package codec2;

/**
 * The H.264 slice header that BlockParser2 fills.
 */
public final class MacroblockHeader {

    public int mode;

    public int flag;

    public Tables vop;

    /** Per-slice level and link tables that FrameContext2 reads. */
    public static final class Tables {
        public int[][] levelTable;
        public int[] linkTable;
    }

}
