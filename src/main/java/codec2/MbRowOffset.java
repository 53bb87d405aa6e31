/*
 * Stores mbWidth - 1 as lastIndex, which is added to macroblock rows; for example, mbWidth 45
 * gives 44.
 */
package codec2;

public final class MbRowOffset {

    public       int offset;
    public final int lastIndex;

    public MbRowOffset(int mbWidth) {
        super();
        lastIndex = mbWidth - 1;
        offset = 0;
    }

}
