/*
 * Holds per-picture values that default to 1 and 0. MacroblockDecoder reads fCodeBackward as its
 * chroma layout, so the default selects layout 1.
 */
package codec2;

public final class PictureState {

    public int fCodeForward;
    public int fCodeBackward;
    public int mbRowStart;
    public int mbColStart;

    public PictureState() {
        fCodeForward = 1;
        fCodeBackward = 1;
        mbRowStart = 0;
        mbColStart = 0;
    }
}
