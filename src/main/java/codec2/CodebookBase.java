package codec2;

/**
 * A Speex excitation codebook.
 */
public abstract class CodebookBase {

    /** Reads one subframe's indices and adds the vectors they select to output from offset on. */
    public abstract void readCodebook(float[] output, int offset, int size, BitReader2 reader);
}
