/*
 * Represents a run-length code entry of last flag, run and level, optionally with its code string.
 * Two entries are equal when those three numbers match, whatever their codes.
 */
package codec2;

public final class VlcEntry extends NamedCode {
    public final int last;
    public final int run;
    public final int level;

    public VlcEntry(int last, int run, int level) {
        this.last = last;
        this.run = run;
        this.level = level;
    }

    public VlcEntry(int last, int run, int level, String codeString) {
        super(codeString);

        this.last = last;
        this.run = run;
        this.level = level;
    }

    @Override
    public final boolean equals(Object value) {
        if (value == this) {
            return true;
        }

        if (value == null) {
            return false;
        }

        if (!(value instanceof VlcEntry)) {
            return false;
        }

        VlcEntry that = (VlcEntry) value;

        if (this.last != that.last) {
            return false;
        }

        if (this.run != that.run) {
            return false;
        }

        if (this.level != that.level) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 0;

        // Packs the fields by shifting: last 1, level 3, run 2 gives 16777216 + 196608 + 2 =
        // 16973826. Entries that are equal always hash alike.
        hash += this.last << 24;
        hash += this.level << 16;
        hash += this.run;

        return hash;
    }
}
