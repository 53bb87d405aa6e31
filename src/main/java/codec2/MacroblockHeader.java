package codec2;

/**
 * The H.264 slice header that BlockParser2 fills.
 */
public final class MacroblockHeader {

    /** slice_type. */
    public int mode;

    public int flag;

    public Tables vop;

    /** nal_ref_idc. */
    public int kind;
    /** first_mb_in_slice. */
    public int count;
    /** pic_parameter_set_id, and the picture and sequence parameter sets it selects. */
    public int paramIndex;
    public LevelParams params;
    public FrameHeader frame;
    /** frame_num. */
    public int value;
    /** field_pic_flag and bottom_field_flag. */
    public int hasSub;
    public int subValue;
    /** pic_order_cnt_lsb, delta_pic_order_cnt_bottom and delta_pic_order_cnt[0..1]. */
    public int refIndex;
    public int refDelta;
    public int[] refPair;
    /** num_ref_idx_active_override_flag and the active reference counts minus 1. */
    public int refMode;
    public int refA;
    public int refB;
    /** direct_spatial_mv_pred_flag. */
    public int extraA;
    /** Reference list modification, or null. */
    public Segments coeffs;
    /** Decoded reference picture marking, or null for a non-reference picture. */
    public Hints hints;
    /** cabac_init_idc, or -1. */
    public int index;
    /** slice_qp_delta. */
    public int delta;
    /** disable_deblocking_filter_idc, slice_alpha_c0_offset_div2 and slice_beta_offset_div2. */
    public int subMode;
    public int subA;
    public int subB;
    /** How SliceDecoder predicts a macroblock's QP: from one neighbour (left when side is 0). */
    public int singleNeighbor;
    public int neighborSide;

    /** Where the deblocking walk starts: 0 restarts it at the slice's first block. */
    public int resetFlag;
    public int blockIndex;
    /** The chroma QP index offsets (Cb, Cr) and the macroblock positions that LoopFilter reads. */
    public ChromaTables chromaTables;
    public Positions positions;

    public static final class ChromaTables {
        public int[] offsets;
    }

    /** Each macroblock's luma position, x in the high 16 bits and y in the low 16. */
    public static final class Positions {
        public int[] entries;
    }

    /** Per-slice level and link tables that FrameContext2 reads. */
    public static final class Tables {
        public int[][] levelTable;
        public int[] linkTable;
    }

    /** ref_pic_list_modification for list 0 and, in B slices, list 1. */
    public static final class Segments {
        public final Pair[] listA;
        public final Pair[] listB;

        public Segments(final Pair[] listA) {
            this(listA, null);
        }

        public Segments(final Pair[] listA, final Pair[] listB) {
            this.listA = listA;
            this.listB = listB;
        }

        /** modification_of_pic_nums_idc and its value. */
        public static final class Pair {
            public final int type;
            public final int delta;

            public Pair(final int type, final int delta) {
                this.type = type;
                this.delta = delta;
            }
        }
    }

    /** pred_weight_table, which is read and not kept. */
    public static final class Skips {
        public static final class Skip {
        }
    }

    /** dec_ref_pic_marking. */
    public static final class Hints {
        /** long_term_reference_flag (IDR). */
        public int flag;
        /** adaptive_ref_pic_marking_mode_flag. */
        public int count;
        public Entry[] entries;

        /** memory_management_control_operation and its operands. */
        public static final class Entry {
            public final int op;
            public final int p1;
            public final int p2;

            public Entry(final int op, final int p1, final int p2) {
                this.op = op;
                this.p1 = p1;
                this.p2 = p2;
            }
        }
    }

}
