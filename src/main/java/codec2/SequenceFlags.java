/*
 * Turns integer arguments into boolean flags alongside a code string; MacroblockDecoder tests
 * flagE to choose intra reconstruction.
 */
package codec2;

public final class SequenceFlags extends Code {

    public final boolean flagA;
    public final boolean flagB;
    public final boolean flagC;
    public final boolean flagD;
    public final boolean flagE;
    public final boolean flagF;
    public final int     extraBits;

    public SequenceFlags(int type, int flagA, int flagB, int motionForward, int motionVectorForward, int motionVectorBackward, int extraBits, String code) {
        super(code);
        // Each flag is true only when its argument equals 1. Each argument sets the field one name
        // later: flagB comes from the flagA argument, flagC from flagB, and flagE from
        // motionVectorForward.
        this.flagA     = type == 1;
        this.flagB     = flagA == 1;
        this.flagC     = flagB == 1;
        this.flagD     = motionForward == 1;
        this.flagE     = motionVectorForward == 1;
        this.flagF     = motionVectorBackward == 1;
        this.extraBits = extraBits;
    }
}
