package codec2;

/**
 * An MPEG-2 macroblock: its address in the slice's row, its macroblock_type flags, dct_type,
 * quantiser_scale_code (tableIndex) and its blocks' coefficients (null where not coded).
 */
public class Macroblock {
    public final int             index;
    public final SequenceFlags   flags;
    public final int             dctType;
    public final int             tableIndex;
    public final ParseState[]    blocks;

    public Macroblock(int index, SequenceFlags flags, int dctType, int tableIndex, ParseState[] blocks) {
        this.index      = index;
        this.flags      = flags;
        this.dctType    = dctType;
        this.tableIndex = tableIndex;
        this.blocks     = blocks;
    }
}
