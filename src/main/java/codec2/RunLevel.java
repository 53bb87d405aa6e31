/*
 * A run/level pair carrying the code string passed to NamedCode; equality and hashing use only run
 * and level.
 */
package codec2;

public final class RunLevel extends NamedCode {

    public final int run;
    public final int level;

    public RunLevel(int run, int level) {
        super("");
        this.run = run;
        this.level = level;
    }

    public RunLevel(int run, int level, String code) {
        super(code);
        this.run = run;
        this.level = level;
    }

    /**
     * Two pairs with the same run and level are equal even when their code strings differ.
     */
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof RunLevel)) {
            return false;
        }
        RunLevel other = (RunLevel) obj;

        if (this.run != other.run) {
            return false;
        }
        if (this.level != other.level) {
            return false;
        }

        return true;
    }

    public final int hashCode() {
        // The level goes in the high half: run 3, level -1 gives -65536 + 3 = -65533, and equal
        // pairs always share a hash.
        return (this.level << 16) + this.run;
    }

}
