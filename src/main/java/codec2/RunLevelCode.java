/*
 * Code carrying a run and level pair. Equality and hashing use only run and level, so two
 * instances with different string values but the same pair compare equal and hash alike.
 */
package codec2;

public final class RunLevelCode extends NamedCode {
    private int run, level;

    public RunLevelCode(final int run, final int level, final String value) {
        super(value);
        this.run = run;
        this.level = level;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof RunLevelCode)) {
            return false;
        } else {
            final RunLevelCode that = (RunLevelCode) obj;
            if (this.run != that.run) {
                return false;
            } else if (this.level != that.level) {
                return false;
            }
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Run 3 with level 2 hashes to (2 << 16) + 3 = 131075.
        return (level << 16) + run;
    }
}
