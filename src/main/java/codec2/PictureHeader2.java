package codec2;

/**
 * The H.263 picture header: the 13-bit PTYPE, PQUANT (kept in flags) and CPM; the size comes from
 * PTYPE's source format.
 */
public final class PictureHeader2 {
    public int pictureType;
    public int flags;
    public int cpm;
    public int width;
    public int height;

    // plain empty constructor
    public PictureHeader2() {
    }

    public PictureHeader2(int ptype, int pquant, int cpm) {
        this.pictureType = ptype;
        this.flags = pquant;
        this.cpm = cpm;
        this.width = MpegTables.getMaxFrameSize(ptype);
        this.height = MpegTables.getMaxBitrateBytes(ptype);
    }
}
