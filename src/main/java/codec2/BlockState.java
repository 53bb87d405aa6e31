package codec2;

/**
 * The MPEG-2 picture coding extension.
 */
public final class BlockState {
    public int[][] weights = new int[2][2];  // f_code[s][t]
    public int modeB;                        // intra_dc_precision
    public int codeType = 3;                 // picture_structure
    public int fieldA;                       // top_field_first
    public int fieldB = 1;                   // frame_pred_frame_dct
    public int fieldC;                       // concealment_motion_vectors
    public int fieldD;                       // q_scale_type
    public int fieldE;                       // intra_vlc_format
    public int fieldF;                       // alternate_scan
    public int fieldG;                       // repeat_first_field
}
