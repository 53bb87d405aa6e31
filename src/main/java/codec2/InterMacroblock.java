/*
 * Macroblock carrying a motion type and motion vectors. MacroblockDecoder builds a prediction only
 * for motionType 2, from motionVectors[0], and treats a null vector as zero.
 */
package codec2;

public final class InterMacroblock extends Macroblock {

    public final int             motionType;
    public final MotionVector[]  motionVectors;

    public InterMacroblock(int index, SequenceFlags sequenceFlags, int dctType, int tableIndex, ParseState[] blocks, int motionType, MotionVector[] motionVectors) {
        super(index, sequenceFlags, dctType, tableIndex, blocks);
        this.motionType    = motionType;
        this.motionVectors = motionVectors;
    }
}
