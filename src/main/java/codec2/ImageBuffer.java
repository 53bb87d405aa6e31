package codec2;

/**
 * A fixed pool of picture plane sets. A set is free while nobody holds it; hold and release count
 * the holders of a set.
 */
public final class ImageBuffer {
    private final byte[][][] sets;
    private final int[] holders;

    public ImageBuffer(final byte[][][] sets) {
        this.sets = sets;
        this.holders = new int[sets.length];
    }

    // a set that nobody holds, or null when all are held
    public final byte[][] getPlanes() {
        for (int i = 0; i < sets.length; ++i)
            if (holders[i] == 0)
                return sets[i];
        return null;
    }

    public final void hold(final byte[][] planes) {
        for (int i = 0; i < sets.length; ++i)
            if (sets[i] == planes)
                holders[i]++;
    }

    public final void release(final byte[][] planes) {
        for (int i = 0; i < sets.length; ++i)
            if (planes != null && sets[i] == planes && holders[i] > 0)
                holders[i]--;
    }
}
