/*
 * Keeps short-term and long-term reference lists and returns the planes of each dropped entry to
 * the shared ImageBuffer. addRef keeps ltRefs sorted by ascending poc and replaces an entry whose
 * poc repeats. clearArray and most helpers rely on arrays filled from index 0, with nulls only
 * after the last entry. applyRpsMoves reorders a list in place through indexOfRef and insertRefAt,
 * wrapping pocs by capacity. All Ref fields are final except owner.
 */
package codec2;

/**
 * Reference Picture Set.
 */
public final class RefPicSet {


    // -------------------- Fields --------------------

    private final int capacity;

    /**
     * Receives a release call for the planes of each Ref that clearArray removes or addRef
     * replaces.
     */
    public final ImageBuffer picBuffer;


    /**
     * Both arrays have stArraySize slots and are filled from index 0; the first null marks the
     * end.
     */
    public final Ref[] stRefs;
    public final Ref[] ltRefs;

    // -------------------- Constructor --------------------

    public RefPicSet(int capacity, ImageBuffer picBuffer, int stArraySize) {
        this.capacity = capacity;
        this.picBuffer = picBuffer;

        this.stRefs = new Ref[stArraySize];
        this.ltRefs = new Ref[stArraySize];
    }

    // -------------------- Methods --------------------

    public final void clearArray(Ref[] refs) {
        // The loop stops at the first null, so entries after a gap are left alone; each cleared
        // Ref has its owner set to null before its slot is nulled.
        for (int i = 0; i < refs.length; ++i) {
            final Ref ref = refs[i];
            if (ref == null) break;
            picBuffer.release(ref.planes);
            refs[i].owner = null;
            refs[i] = null;


        }
    }

    public final void clearAll() {
        clearArray(stRefs);
        clearArray(ltRefs);
    }

    /**
     * Only ltRefs is changed here, whatever the value of newRef.isShortTerm.
     */
    public final void addRef(Ref newRef) {
        // Does this long-term picture match one of the already stored ones?
        for (int i = 0; i < ltRefs.length; ++i) {
            final Ref ltRef = ltRefs[i];
            if (ltRef == null) break;
            // A repeated poc replaces the old entry in place and releases its planes, so the same
            // poc does not pile up.
            if (ltRef.poc == newRef.poc) {
                // Replace old ref.
                picBuffer.release(ltRef.planes);
                ltRefs[i] = newRef;
                return;
            }
        }

        // No match.  Find the spot to insert
        if (ltRefs[0] == null) {
            ltRefs[0] = newRef;
        } else {
            // Walks from the end, shifting each larger entry up one slot until newRef fits after a
            // smaller poc. Example: adding 7 to [5, 9, null, null]: slot 3 sees null, slot 2 takes
            // 9, then 7 > 5 puts 7 in slot 1, giving [5, 7, 9, null].
            for (int i = ltRefs.length - 1; i > 0; --i) {
                final Ref ltRef = ltRefs[i - 1];
                if (ltRef == null) continue;
                if (newRef.poc > ltRef.poc) {
                    ltRefs[i] = newRef;
                    return;
                } else ltRefs[i] = ltRef;
            }
            // Smaller than every stored ref: goes first.
            ltRefs[0] = newRef;
        }
    }


    // -------------------- Static helpers --------------------

    /**
     * Reference to a decoded frame in the DPB.
     */
    public static final class Ref {
        public final byte[][] planes;
        public final int poc;
        public final int layer;
        /**
         * Field capture type: 0=top, 1=bottom, or -1 if not applicable.
         */
        public final int field;

        /**
         * Short-term flag.
         */
        public final boolean isShortTerm;

        /**
         * owner is the only non-final field; clearArray sets it to null.
         */
        public Object owner;

        /**
         * This constructor always marks the ref as short-term.
         */
        public Ref(byte[][] planes, int poc, int layer, int field) {
            this.planes = planes;
            this.poc = poc;
            this.layer = layer;
            this.field = field;
            this.isShortTerm = true;
        }
        
        public Ref(byte[][] planes, int poc, int layer, int field, boolean isShortTerm) {
            this.planes = planes;
            this.poc = poc;
            this.layer = layer;
            this.field = field;
            this.isShortTerm = isShortTerm;
        }

        /**
         * This constructor always makes a long-term ref on layer 0 and records an owner.
         */
        public Ref(byte[][] planes, int poc, int field, Object owner) {
            this.planes = planes;
            this.poc = poc;
            this.layer = 0;
            this.field = field;
            this.isShortTerm = false;
            this.owner = owner;
        }
        
        /**
         * Equality covers poc, layer, field and isShortTerm only; planes and owner are ignored, so
         * plane-less copies from RefPicArray.snapshot equal their sources.
         */
        @Override
        public final boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Ref)) {
                return false;
            }
            final Ref that = (Ref) obj;
            if (this.poc != that.poc) {
                return false;
            }
            if (this.layer != that.layer) {
                return false;
            }
            if (this.field != that.field) {
                return false;
            }
            if (this.isShortTerm != that.isShortTerm) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Uses only fields that equals compares, so equal refs get equal hashes.
            return this.poc * 31 + this.layer;
        }

        @Override
        public final String toString() {
            // Example: poc 8, layer 0, field 1 and short-term print Ref [8,0,b,s]; a field of -1
            // leaves out the field part.
            return "Ref ["
                    + this.poc + "," + this.layer + ","
                    + (this.field >= 0 ? (this.field == 0 ? "t" : "b") + "," : "")
                    + (this.isShortTerm ? "s" : "l")
                    + "]";
        }
    }

    /**
     * Applies the reordering operations of a reference list modification.
     */
    public final void applyRpsMoves(Ref[] arr, int targetPoc, int startIdx, MacroblockHeader.Segments.Pair[] entries) {
        // A null or empty move list leaves arr unchanged.
        if (entries == null || entries.length == 0) return;
        // idx is the next output slot and advances only when a move finds its ref, so a miss
        // leaves no gap.
        int idx = 0;
        for (MacroblockHeader.Segments.Pair e : entries) {
            // Type 2 picks a long-term ref by the poc given in delta and does not change
            // targetPoc.
            if (e.type == 2) {
                final int refIdx = indexOfRef(arr, e.delta, false);
                if (refIdx >= 0) insertRefAt(arr, startIdx, idx++, arr[refIdx], false);
                continue;
            }

            final int newPoc;
            // Type 0 steps back and any other type steps forward, wrapping by capacity. Example:
            // with capacity 16, targetPoc 2, type 0 and delta 5 give -3 + 16 = 13; targetPoc 14,
            // type 1 and delta 5 give 19 - 16 = 3.
            if (e.type == 0) newPoc = targetPoc - e.delta < 0 ? targetPoc - e.delta + capacity : targetPoc - e.delta;
            else newPoc = targetPoc + e.delta >= capacity ? targetPoc + e.delta - capacity : targetPoc + e.delta;

            final int refIdx = indexOfRef(arr, newPoc, true);
            if (refIdx >= 0) insertRefAt(arr, startIdx, idx++, arr[refIdx], true);

            // The next short-term move is relative to this poc, whether or not a ref was found.
            targetPoc = newPoc;
        }
    }


    /**
     * Find reference with smallest layer >= layerSel (closest above).
     */
    public static int indexOfClosestAbove(Ref[] arr, int layerSel) {
        // The scan stops at the first null. With <= on ties the later index wins, -1 means no
        // layer is at least layerSel, and a layer of Integer.MAX_VALUE never qualifies.
        int bestIdx = -1;
        int minDist = Integer.MAX_VALUE;

        for (int i = 0; i < arr.length; i++) {
            final Ref r = arr[i];
            if (r == null) break;
            final int l = r.layer;
            if (l >= layerSel && l <= Integer.MAX_VALUE - 1 && l <= minDist) {
                minDist = l;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Find reference with largest layer <= limit (closest below).
     */
    public static int indexOfClosestBelow(Ref[] arr, int limit) {
        // Negative layers never qualify. Ties go to the later index, and -1 means no layer lies in
        // 0..limit.
        int bestIdx = -1;
        int maxDist = -1;

        for (int i = 0; i < arr.length; i++) {
            final Ref r = arr[i];
            if (r == null) break;
            final int l = r.layer;
            if (l >= 0 && l <= limit && l >= maxDist) {
                maxDist = l;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Find first empty (null) slot in array.
     */
    public static int firstEmptySlot(Ref[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null) return i;
        }
        return -1;
    }

    /**
     * Append non-null refs from src into dst starting at offset.
     */
    public static int appendRefs(Ref[] dst, int offset, Ref[] src) {
        final Ref[] source = src;
        // Copying stops at the first null in src, and dst must have room from offset onward or an
        // ArrayIndexOutOfBoundsException is thrown. The result is the offset after the last copy,
        // ready for the next append.
        int count = src.length;

        for (int i = 0; i < count; ++i) {
            final Ref ref = source[i];
            if (ref == null) break;
            dst[offset++] = ref;
        }

        return offset;
    }

    /**
     * Clear array from given index to end.
     */
    public static void clearFrom(Ref[] arr, int from) {
        // A from value at or past arr.length clears nothing.
        for (int i = from; i < arr.length; i++) arr[i] = null;
    }

    /**
     * Find index of ref matching POC and type.
     */
    public static int indexOfRef(Ref[] refs, int poc, boolean isShortTerm) {
        for (int i = 0; i < refs.length; i++) {
            final Ref r = refs[i];
            // Unlike the other searches, this one skips nulls instead of ending the scan, and it
            // returns the first match.
            if (r == null) continue;
            if (r.poc == poc && r.isShortTerm == isShortTerm) return i;
        }
        return -1;
    }

    /**
     * Inserts ref at srcIdx, shifting entries up to dstPos, and drops later entries with the same POC and type.
     */
    private static void insertRefAt(Ref[] arr, int dstPos, int srcIdx, Ref ref, boolean checkType) {
        // Shifts arr[srcIdx..dstPos-1] up by one, overwriting arr[dstPos], and then places ref at
        // srcIdx; arr must be longer than dstPos.
        for (int j = dstPos; j > srcIdx; j--) arr[j] = arr[j - 1];
        arr[srcIdx] = ref;

        int writePos = srcIdx + 1;
        // Compacts the remaining slots, dropping entries whose poc equals ref.poc and whose
        // isShortTerm equals checkType; this removes the copy of ref that the first loop shifted
        // up.
        for (int j = writePos; j <= dstPos; j++) {
            final Ref r = arr[j];
            if (r != null && checkType == r.isShortTerm && r.poc == ref.poc) continue;
            arr[writePos++] = r;
        }
        // Example: [A1, B2, C3, null] with dstPos 3, srcIdx 0 and ref C3 becomes [C3, A1, B2, C3]
        // after the shift, and compaction drops the later C3, giving [C3, A1, B2, null].
        arr[dstPos] = null;
    }
}
