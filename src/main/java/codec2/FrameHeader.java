package codec2;

/**
 * An H.264 sequence parameter set as BlockParser2 reads it, with the per-picture tables derived
 * from it. Fields hold the coded values (log2MaxFrameNum is log2_max_frame_num_minus4, and so on).
 */
public final class FrameHeader {

    public int profileIdc;
    public int constraintFlags;
    public int levelIdc;
    /** seq_parameter_set_id. */
    public int id;
    public int chromaFormat;
    public int separateColor;
    public int bitDepthLuma;
    public int bitDepthChroma;
    public int bypassFlag;
    /** seq_scaling_matrix, or null when not present. */
    public ProbTable scaling;
    public int log2MaxFrameNum;
    public int pocType;
    /** log2_max_pic_order_cnt_lsb_minus4. */
    public int pocValue;
    /** delta_pic_order_always_zero_flag. */
    public int pocFlag;
    /** offset_for_non_ref_pic. */
    public int offset;
    /** offset_for_top_to_bottom_field. */
    public int offset2;
    public int cycleLength;
    public int[] cycleOffsets;
    public int maxRefFrames;
    public int gapsAllowed;
    public int picWidthMbs;
    /** pic_height_in_map_units_minus1. */
    public int picHeightMbs;
    public int frameMbsOnly;
    public int mbaffFlag;
    public int direct8x8;
    /** frame_crop_*_offset, or null without cropping. */
    public LoopFilterDelta cropping;
    /** vui_parameters, or null when not present. */
    public FilterSettings vui;

    // Derived by SliceDecoder through TableHolder.
    public int[] layout;
    public int mbCount;
    public int widthInMbs;
    public int layoutWidth;
    public int layoutHeight;
    public int[] mbMap;
    public Partition[] partitions;
    /** ChromaArrayType. */
    public int blocksPerRow;
    /** coded_block_pattern by codeNum (Table 9-4): Inter, and Intra_4x4/Intra_8x8. */
    public int[] lumaModes;
    public int[] chromaModes;

    /** Scaling lists: six 4x4 lists, and two (six for 4:4:4) 8x8 lists. */
    public static final class ProbTable {
        public final int[][] primary;
        public final int[][] secondary;

        public ProbTable(final int chromaFormat) {
            this(new int[6][], new int[chromaFormat == 3 ? 6 : 2][]);
        }

        public ProbTable(final int[][] primary, final int[][] secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    /** Frame crop offsets, in the units the SPS codes them. */
    public static final class LoopFilterDelta {
        public final int left;
        public final int right;
        public final int top;
        public final int bottom;

        public LoopFilterDelta(final int left, final int right, final int top, final int bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /** VUI parameters: aspect ratio, overscan, the two HRD sets and pic_struct_present_flag. */
    public static final class FilterSettings {
        public int hasScale;
        public int scale;
        public int hasMarker;
        public QuantTable primaryTable;
        public QuantTable secondaryTable;
        public int extraBits;

        /** The flags read, as the -codec tool prints them. */
        @Override
        public String toString() {
            return "[aspect_ratio_info_present_flag=" + hasScale + ",aspect_ratio_idc=" + scale
                    + ",overscan_info_present_flag=" + hasMarker
                    + ",nal_hrd_parameters_present_flag=" + (primaryTable != null ? 1 : 0)
                    + ",vcl_hrd_parameters_present_flag=" + (secondaryTable != null ? 1 : 0)
                    + ",pic_struct_present_flag=" + extraBits + "]";
        }

        public static final class Sub {
            public static final class Detail {
            }
        }

        public static final class Aux {
        }

        public static final class Timing {
        }

        public static final class Hrd {
        }

        /** HRD parameters. */
        public static final class QuantTable {
            public int size;
            public int[] codes;
            public int[] weights;
            public int[] flags;
            /** cpb_removal_delay_length_minus1. */
            public int shift;
            /** time_offset_length. */
            public int mask;
        }
    }
}
