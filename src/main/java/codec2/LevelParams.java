package codec2;

/**
 * An H.264 picture parameter set as BlockParser2 reads it.
 */
public final class LevelParams {

    /** pic_parameter_set_id. */
    public int key;
    /** seq_parameter_set_id. */
    public int tableId;
    /** entropy_coding_mode_flag. */
    public int flagC;
    /** bottom_field_pic_order_in_frame_present_flag. */
    public int flagD;
    /** num_slice_groups_minus1. */
    public int count;
    /** slice_group_map_type. */
    public int mode;
    /** run_length_minus1. */
    public int[] values;
    /** top_left. */
    public int[] keys;
    /** bottom_right. */
    public int[] deltas;
    /** slice_group_change_direction_flag. */
    public int flagJ;
    /** slice_group_change_rate_minus1. */
    public int paramK;
    /** pic_size_in_map_units_minus1. */
    public int size;
    /** slice_group_id. */
    public int[] table;
    /** num_ref_idx_l0_default_active_minus1. */
    public int paramN;
    /** num_ref_idx_l1_default_active_minus1. */
    public int paramO;
    /** weighted_pred_flag. */
    public int flagP;
    /** weighted_bipred_idc. */
    public int bits;
    /** pic_init_qp_minus26. */
    public int offsetR;
    /** pic_init_qs_minus26. */
    public int offsetS;
    /** chroma_qp_index_offset. */
    public int offsetT;
    /** deblocking_filter_control_present_flag. */
    public int flagU;
    /** constrained_intra_pred_flag. */
    public int flagV;
    /** redundant_pic_cnt_present_flag. */
    public int flagW;
    /** transform_8x8_mode_flag. */
    public int reserved;
    /** pic_scaling_matrix, or null when not present. */
    public FrameHeader.ProbTable extra;
    /** second_chroma_qp_index_offset. */
    public int last;

    /** Dequantisation tables for frame and field macroblocks. */
    public int[][][] primaryA;
    public int[][][] primaryB;
    public int[][][] secondaryA;
    public int[][][] secondaryB;
}
