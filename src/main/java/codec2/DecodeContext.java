/*
 * Holds the setup and the working state that floor and residue decoding share. codeBits is the bit
 * width of a mode number, and decodeTables holds one flat tree per codebook number. scratch and
 * flags hold floor1 post values, and buffer is the type-2 residue area, created on first use.
 */
package codec2;

import bitstream.BitReader;

public final class DecodeContext
{
    public final SetupHeader setup;
    public final int codeBits;
    private final int[][] decodeTables;
    public final int[] scratch;
    public final boolean[] flags;
    public float[] buffer;

    public DecodeContext(final SetupHeader Setup) {
        this.scratch = new int[128];
        this.flags = new boolean[128];
        this.buffer = null;
        this.setup = Setup;
        this.codeBits = MathTables.ilog(Setup.setup.submaps.length - 1);
        this.decodeTables = BaseMath.buildDecodeTables(Setup.setup.codebooks);
    }

    public final SetupHeader.SetupTables.Codebook getCodebook(final int codebook) {
        return this.setup.setup.codebooks[codebook];
    }

    // walks the decode tree one bit at a time; leaves hold the negated entry
    public final int decodeEntry(final BitReader source, final int subBook) {
        final int[] tree = this.decodeTables[subBook];
        // Reading bit b at node n moves to tree[n + b], and any value of zero or less ends the
        // walk, so a leaf for entry 0 is stored as 0.
        int node = 0;
        do {
            node = tree[node + source.readBit()];
        } while (node > 0);
        return -node;
    }
}
