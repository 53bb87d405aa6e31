package codec2;

public final class VlcEntry extends NamedCode {
    public final int run;
    public final int level;
    public final int length;

    public VlcEntry(int run, int level, int length) {
        this.run = run;
        this.level = level;
        this.length = length;
    }

    public VlcEntry(int run, int level, int length, String codeString) {
        super(codeString);

        this.run = run;
        this.level = level;
        this.length = length;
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

        if (this.run != that.run) {
            return false;
        }

        if (this.level != that.level) {
            return false;
        }

        if (this.length != that.length) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 0;

        hash += this.run << 24;
        hash += this.length << 16;
        hash += this.level;

        return hash;
    }
}
