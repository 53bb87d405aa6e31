/*
 * Computes per-band bit allocation for a range-decoded stream. quantIndex, findEntry and bitCost
 * convert between quantized values, bit counts and lookup-table entries, and decodeBands splits a
 * bit budget across bands start to end. decodeBands first sets aside reserves, then finds the
 * highest allocation level that fits by binary search and refines between that level and the next
 * with a fraction out of 64. It then walks down from the top band, reading a keep bit for each
 * band that could still be coded. Finally it reads rc and cs, spreads the leftover bits, and
 * splits each band into res, ip and up, carrying overflow forward in a running balance.
 */
package codec2;

/**
 * Bit allocation helpers for band decoding.
 */
final class Residue {

    /** Bits reserved, indexed by the number of coded bands. */
    private static final byte[] cutoffTable = {
        0, 8, 13, 16, 19, 21, 23, 24,
        26, 27, 28, 29, 30, 31, 32, 32,
        33, 34, 34, 35, 36, 36, 37, 37
    };

    /**
     * Map a quantized value to its actual level.
     * Values < 8 map directly; larger values are (8 + (v & 7)) << ((v >> 3) - 1).
     */
    static int quantIndex(int value) {
        if (value < 8)
            return value;
        // For example, 20 gives (8 + 4) << (2 - 1) = 24, and 13 gives 13 << 0 = 13.
        return 8 + (value & 7) << (value >> 3) - 1;
    }

    /**
     * Binary search in the lookup table for the entry whose value is closest
     * to the given bit count.
     */
    static int findEntry(VorbisSetup setup, int band, int level, int bits) {
        // Row level+1 of lookup.index gives, for each band, the start of a run whose first element
        // is the entry count, so entry mid is read at base + mid; entry 0 is never read as a cost
        // and counts as -1 below.
        level++;
        short[] table = setup.lookup.table;
        short base = setup.lookup.index[level * setup.stride + band];
        int lo = 0;
        int hi = table[base];
        bits--;

        // Six halvings with a rounded-up midpoint narrow a count of up to 64 to adjacent lo and hi
        // that bracket bits-1.
        for (int step = 0; step < 6; step++) {
            int mid = lo + hi + 1 >> 1;
            if (table[base + mid] >= bits) {
                hi = mid;
            } else {
                lo = mid;
            }
        }

        // Ties go to lo: with a target of 9, table[lo] of 7 and table[hi] of 11, both distances
        // are 2, so lo is returned.
        if (bits - (lo == 0 ? -1 : table[base + lo]) <= table[base + hi] - bits) {
            return lo;
        }
        return hi;
    }

    /**
     * Look up the bit cost of the given entry.
     * Returns table value + 1 for non-zero entries, 0 for zero.
     */
    static int bitCost(VorbisSetup setup, int band, int quantLevel, int residual) {
        // Uses the same row offset as findEntry, so an entry index from findEntry maps back to its
        // table value plus one; entry 0 costs nothing.
        quantLevel++;
        if (residual == 0)
            return 0;
        return setup.lookup.table[setup.lookup.index[quantLevel * setup.stride + band] + residual] + 1;
    }

    /**
     * Distribute the bit budget over the bands.
     *
     * Parameters:
     *   setup   - tables with band offsets and allocation levels
     *   start   - starting band
     *   end     - ending band (exclusive)
     *   values  - per-band bit offsets
     *   dim     - per-band bit caps
     *   order   - allocation trim
     *   rc      - receives the decoded band index
     *   cs      - receives the decoded flag bit
     *   scale   - total bit budget
     *   nb      - receives the remaining balance
     *   res     - output bits per band
     *   ip      - output extra bits per band
     *   up      - output priority per band
     *   ch      - number of channels
     *   itch    - block size shift
     *   decoder - range decoder for bitstream
     *
     * Returns the number of coded bands.
     */
    static int decodeBands(VorbisSetup setup, int start, int end,
                            int[] values, int[] dim, int order,
                            IntRef rc, IntRef cs, int scale, IntRef nb,
                            int[] res, int[] ip, int[] up,
                            int ch, int itch, EntropyDecoder decoder) {
        // A negative budget clamps to zero. 8 is held back for the skip decision only when at
        // least 8 is available, and it returns to total when the skip loop stops at skipStart.
        int total = MathUtil.max(scale, 0);
        int stride = setup.stride;
        int skipStart = start;
        int skipReserve = total >= 8 ? 8 : 0;
        total -= skipReserve;
        int dualReserve = 0;
        byte bandReserve = 0;

        // Two channels also reserve cutoffTable[end-start] for rc, dropped entirely if it does not
        // fit, then 8 for the cs bit when 8 remain; for example, 5 bands and a total of 100
        // reserve 21 and 8, leaving 71.
        if (ch == 2) {
            if ((bandReserve = cutoffTable[end - start]) > total) {
                bandReserve = 0;
            } else {
                int left = total - bandReserve;
                dualReserve = left >= 8 ? 8 : 0;
                total = left - dualReserve;
            }
        }

        // These scratch arrays are indexed by absolute band number, so end must not exceed stride.
        int[] low = new int[stride];
        int[] delta = new int[stride];
        int[] thresh = new int[stride];
        int[] trimOffset = new int[stride];

        for (int band = start; band < end; band++) {
            int width = setup.offsets[band + 1] - setup.offsets[band];
            // The threshold is the larger of ch<<3 and about one and a half per coefficient after
            // the itch shift; for example, width 4, itch 1 and ch 1 give max(8, 3*4*2*8 >> 4) =
            // max(8, 12) = 12.
            thresh[band] = MathUtil.max(ch << 3, 3 * width << itch << 3 >> 4);
            // The trim is zero for the top band and grows with distance below it, positive when
            // order exceeds 5+itch and negative below that; for example, ch 1, width 4, order 7,
            // itch 0, two bands from the top gives 1*4*2*2*8 >> 6 = 2.
            trimOffset[band] = ch * width * (order - 5 - itch) * (end - band - 1) * (1 << itch + 3) >> 6;
            // A band holding one coefficient after the itch shift loses a further ch<<3.
            if (width << itch == 1) {
                trimOffset[band] -= ch << 3;
            }
        }

        // Binary search over the allocation levels
        int lo = 1;
        // Bands are summed from the top down. Until one band reaches its threshold, each band
        // counts ch<<3 if it has that much, or nothing otherwise; after that, every lower band
        // counts min(bits, dim). The search ends with lo one past the highest level whose sum fits
        // total.
        int hi = setup.count - 1;
        do {
            int done = 0;
            int sum = 0;
            int mid = lo + hi >> 1;
            int band = end;
            while (band-- > start) {
                // The levelTable value times channels and width, shifted by itch and divided by 4;
                // a positive result takes the trim but never drops below zero.
                int bits = ch * (setup.offsets[band + 1] - setup.offsets[band])
                        * setup.levelTable[mid * stride + band] << itch >> 2;
                if (bits > 0) {
                    bits = MathUtil.max(0, bits + trimOffset[band]);
                }
                bits += values[band];
                if (bits < thresh[band] && done == 0) {
                    if (bits >= ch << 3) {
                        sum += ch << 3;
                    }
                    continue;
                }
                done = 1;
                sum += MathUtil.min(bits, dim[band]);
            }
            if (sum > total) {
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        } while (lo <= hi);

        // upper is the first level that overflowed and lo is the last that fit, which may be 0;
        // when upper runs past the table, dim serves as the high side.
        int upper = lo--;

        for (int band = start; band < end; band++) {
            int width = setup.offsets[band + 1] - setup.offsets[band];
            int bitsLo = ch * width * setup.levelTable[lo * stride + band] << itch >> 2;
            int bitsHi = upper >= setup.count ? dim[band]
                    : ch * width * setup.levelTable[upper * stride + band] << itch >> 2;
            if (bitsLo > 0) {
                bitsLo = MathUtil.max(0, bitsLo + trimOffset[band]);
            }
            if (bitsHi > 0) {
                bitsHi = MathUtil.max(0, bitsHi + trimOffset[band]);
            }
            // Level 0 takes no per-band offsets on its low side.
            if (lo > 0) {
                bitsLo += values[band];
            }
            bitsHi += values[band];
            // skipStart ends as the highest band with a positive offset; the skip loop stops there
            // and removes neither that band nor any below it.
            if (values[band] > 0) {
                skipStart = band;
            }
            low[band] = bitsLo;
            // delta is the gap between the two levels, never negative, and is later scaled by a
            // fraction out of 64.
            delta[band] = MathUtil.max(0, bitsHi - bitsLo);
        }

        int floor = ch << 3;
        int stereo = ch > 1 ? 1 : 0;
        int logScale = itch << 3;

        // Interpolate between the two neighbouring levels
        int fracLo = 0;
        int fracHi = 64;
        // Six bisection steps pick fracLo in 0..63 under the same top-down rule; for example, low
        // 40, delta 32 and mid 32 give 40 + (32*32 >> 6) = 56.
        for (int step = 0; step < 6; step++) {
            int mid = fracLo + fracHi >> 1;
            int sum = 0;
            int done = 0;
            int band = end;
            while (band-- > start) {
                int bits = low[band] + (mid * delta[band] >> 6);
                if (bits < thresh[band] && done == 0) {
                    if (bits >= floor) {
                        sum += floor;
                    }
                    continue;
                }
                done = 1;
                sum += MathUtil.min(bits, dim[band]);
            }
            if (sum > total) {
                fracHi = mid;
            } else {
                fracLo = mid;
            }
        }

        // The final pass applies fracLo: top bands below threshold get floor or 0, every band is
        // capped at dim, and psum collects the total assigned.
        int psum = 0;
        int done = 0;
        int k = end;
        while (k-- > start) {
            int bits = low[k] + (fracLo * delta[k] >> 6);
            if (bits < thresh[k] && done == 0) {
                if (bits >= floor) {
                    bits = floor;
                } else {
                    bits = 0;
                }
            } else {
                done = 1;
            }
            bits = MathUtil.min(bits, dim[k]);
            res[k] = bits;
            psum += bits;
        }

        // Decide from the top which bands to skip
        int codedBands = end;
        // Each pass estimates what band last would hold if the unspent budget were spread per
        // coefficient, with rem being the remainder beyond one unit per coefficient of the bands
        // below. If the estimate reaches max(thresh, floor+8), one bit is read: a nonzero bit
        // keeps the band and ends the loop, otherwise that bit's 8 is charged and the band is
        // dropped. A band below the estimate is dropped without reading anything.
        while (true) {
            int last = codedBands - 1;
            if (last <= skipStart) {
                total += skipReserve;
                break;
            }
            int left = total - psum;
            int perCoeff = MathUtil.udiv(left, setup.offsets[codedBands] - setup.offsets[start]);
            int rem = MathUtil.max(left - (setup.offsets[codedBands] - setup.offsets[start]) * perCoeff
                    - (setup.offsets[last] - setup.offsets[start]), 0);
            int bandWidth = setup.offsets[codedBands] - setup.offsets[last];
            int bandBits = res[last] + perCoeff * bandWidth + rem;
            if (bandBits >= MathUtil.max(thresh[last], floor + 8)) {
                if (decoder.readBits(1L) != 0) {
                    break;
                }
                psum += 8;
                bandBits -= 8;
            }
            // Dropping a band takes its bits and the old rc reserve out of psum. The reserve
            // shrinks to cutoffTable for the bands still left, and the dropped band keeps floor
            // only if its estimate reaches floor.
            int rest = psum - (res[last] + bandReserve);
            if (bandReserve > 0) {
                bandReserve = cutoffTable[last - start];
            }
            psum = rest + bandReserve;
            if (bandBits >= floor) {
                psum += floor;
                res[last] = floor;
            } else {
                res[last] = 0;
            }
            codedBands--;
        }

        MathUtil.check(codedBands > start);
        if (bandReserve > 0) {
            // rc is a uniform value from start to codedBands. A value at or below start returns
            // the cs reserve to total, and cs is read only while that reserve is still held.
            rc.value = start + (int) decoder.readUniform(codedBands + 1 - start);
        } else {
            rc.value = 0;
        }
        if (rc.value <= start) {
            total += dualReserve;
            dualReserve = 0;
        }
        if (dualReserve > 0) {
            cs.value = decoder.readBits(1L);
        } else {
            cs.value = 0;
        }

        // Spread the remaining bits over the coded bands
        int left = total - psum;
        int perCoeff = MathUtil.udiv(left, setup.offsets[codedBands] - setup.offsets[start]);
        left -= (setup.offsets[codedBands] - setup.offsets[start]) * perCoeff;
        for (int band = start; band < codedBands; band++) {
            res[band] += perCoeff * (setup.offsets[band + 1] - setup.offsets[band]);
        }
        for (int band = start; band < codedBands; band++) {
            int extra = MathUtil.min(left, setup.offsets[band + 1] - setup.offsets[band]);
            res[band] += extra;
            left -= extra;
        }

        // balance carries each band's overflow into the next band and ends up in nb.
        int balance = 0;
        int j;
        for (j = start; j < codedBands; j++) {
            MathUtil.check(res[j] >= 0);
            int width = setup.offsets[j + 1] - setup.offsets[j] << itch;
            int bits = res[j] + balance;
            int excess;
            // For multi-coefficient bands, bits beyond dim become excess; dof is coefficients
            // times channels, plus one for stereo bands below rc when cs is 0 and the width
            // exceeds 2.
            if (width > 1) {
                excess = MathUtil.max32(bits - dim[j], 0);
                res[j] = bits - excess;
                int dof = ch * width + (ch == 2 && width > 2 && cs.value == 0 && j < rc.value ? 1 : 0);
                int cost = dof * (setup.bandWeights[j] + logScale);
                // offset starts at half the weighted cost minus 21 per dof. Width-2 bands add
                // dof*2, and bands below dof*16 or dof*24 add a quarter or an eighth of the cost.
                int offset = (cost >> 1) - dof * 21;
                if (width == 2) {
                    offset += dof << 3 >> 2;
                }
                if (res[j] + offset < dof << 1 << 3) {
                    offset += cost >> 2;
                } else if (res[j] + offset < dof * 3 << 3) {
                    offset += cost >> 3;
                }
                // ip is (res + offset + dof*4) / dof >> 3, close to res + offset divided by 8*dof
                // and rounded. It is then capped so its channel cost fits in res, and capped at 8;
                // up records whether ip*dof*8 reaches res + offset.
                ip[j] = MathUtil.max(0, res[j] + offset + (dof << 2));
                ip[j] = MathUtil.udiv(ip[j], dof) >> 3;
                if (ch * ip[j] > res[j] >> 3) {
                    ip[j] = res[j] >> stereo >> 3;
                }
                ip[j] = MathUtil.min(ip[j], 8);
                up[j] = ip[j] * (dof << 3) >= res[j] + offset ? 1 : 0;
                res[j] -= ch * ip[j] << 3;
            } else {
                // A single-coefficient band keeps at most ch<<3, with ip set to 0 and up set to 1.
                excess = MathUtil.max32(0, bits - (ch << 3));
                res[j] = bits - excess;
                ip[j] = 0;
                up[j] = 1;
            }
            // Overflow first raises ip toward 8 at a cost of ch*8 per step; for example, excess 40
            // in mono with ip 6 adds min(5, 2) = 2 and uses 16. up is then recomputed, and
            // whatever remains passes on as balance.
            if (excess > 0) {
                int extraFine = MathUtil.min(excess >> stereo + 3, 8 - ip[j]);
                ip[j] += extraFine;
                int extraBits = extraFine * ch << 3;
                up[j] = extraBits >= excess - balance ? 1 : 0;
                excess -= extraBits;
            }
            balance = excess;
            MathUtil.check(res[j] >= 0);
            MathUtil.check(ip[j] >= 0);
        }

        nb.value = balance;
        // Skipped bands turn whatever res they kept (floor or 0) entirely into ip, which the check
        // requires to divide exactly; up is set when nothing was kept.
        for (; j < end; j++) {
            ip[j] = res[j] >> stereo >> 3;
            MathUtil.check(ch * ip[j] << 3 == res[j]);
            res[j] = 0;
            up[j] = ip[j] <= 0 ? 1 : 0;
        }

        return codedBands;
    }
}
