/*
 * Macroblock adding no state; MacroblockDecoder casts to it when flags.flagE is true.
 */
package codec2;

public final class IntraMacroblock extends Macroblock {

    public IntraMacroblock(int index, SequenceFlags sequenceFlags, int dctType, int tableIndex, ParseState[] blocks) {
        super(index, sequenceFlags, dctType, tableIndex, blocks);
    }
}
