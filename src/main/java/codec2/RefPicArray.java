package codec2;

/**
 * Fixed-size array of reference pictures, filled from the start; the first null ends it.
 */
public final class RefPicArray {

    /**
     * Empty ref array.
     */
    public final static RefPicSet.Ref[] EMPTY = new RefPicSet.Ref[0];
    public final RefPicSet.Ref[] refs;

    // --------------------

    public RefPicArray(int maxRefs) {
        this.refs = new RefPicSet.Ref[maxRefs];
    }


    // -------------------- Reference resolution --------------------

    /**
     * Returns plane data for refs[index], falling back to refs[0] if out of bounds.
     */
    public final byte[][] planesAt(int i) {
        final RefPicSet.Ref ref;
        if (i < this.refs.length) ref = this.refs[i];
        else ref = this.refs[0];
        if (ref == null) return null;
        return ref.planes;
    }
    // -------------------- DPB operations --------------------

    /**
     * Returns copies of the current refs without plane data.
     */
    public final RefPicSet.Ref[] snapshot() {
        final int sz = this.size();
        if (sz == 0) return EMPTY;

        final RefPicSet.Ref[] nw = new RefPicSet.Ref[sz];
        for (int i = 0; i < sz; i++) {
            final RefPicSet.Ref r = this.refs[i];
            nw[i] = new RefPicSet.Ref(null, r.poc, r.layer, r.field, r.isShortTerm);
        }
        return nw;
    }

    // -------------------- helpers --------------------

    /**
     * Number of entries before the first null.
     */
    public final int size() {
        for (int i = 0; i < this.refs.length; ++i) {
            if (this.refs[i] == null) {
                return i;
            }
        }

        return this.refs.length;
    }
}
