/*
 * Turns size/2 input values into size output values with four steps. First comes a pre-rotation
 * into the upper half of out. Then a cascade of radix butterflies runs on that half, ending in
 * fixed-constant 32-, 16- and 8-point blocks. A bit-reversed combine writes into the lower half.
 * Last, a post-rotation and unfolding mirror the result across all four quarters. All work is done
 * inside out. The constructor fills the twiddle and bitReverse tables, and transform only reads
 * them, so copies can share them. size must be a power of two and at least 64.
 */
package codec2;

public final class Mdct {

	private int size;
	private final int logSize;
	private final float[] twiddle;
	private final int[] bitReverse;

	private static final float COS_PI_8 = (float) Math.cos(Math.PI / 8.0);
	private static final float COS_PI_4 = (float) Math.cos(Math.PI / 4.0);
	private static final float COS_3PI_8 = (float) Math.cos(3.0 * Math.PI / 8.0);

	public Mdct(final int size) {
		this.size = size;
		// logSize is log2(size) rounded, so 64 gives 6.
		this.logSize = (int) Math.rint(Math.log((float) size) / Math.log(2));
		this.twiddle = new float[size + (size / 4)];
		this.bitReverse = new int[size / 4];

		final int sizeHalf = size >> 1;
		final int sizeQuarter = size >> 2;

		// fill 'twiddle' with the rotation factors
		for (int i = 0; i < sizeQuarter; i++) {
			// The first size/2 entries hold cos and -sin of 4πi/size as pairs. Entries size/2 to
			// size-1 hold cos and sin of π(2i+1)/(2·size). For size 64, i=1 gives angle π/16 in
			// the first region.
			double a = Math.PI / size * (4 * i);
			this.twiddle[i * 2] = (float) Math.cos(a);
			this.twiddle[i * 2 + 1] = (float) -Math.sin(a);
			double b = Math.PI / (2 * size) * (2 * i + 1);
			this.twiddle[sizeHalf + i * 2] = (float) Math.cos(b);
			this.twiddle[sizeHalf + i * 2 + 1] = (float) Math.sin(b);
		}
		// The last size/4 entries hold half-scaled cos and -sin of π(4j+2)/size. Step 3 reads them
		// starting at index size.
		final int sizeEighth = size >> 3;
		for (int j = 0; j < sizeEighth; j++) {
			double m = Math.PI / size * (4 * j + 2);
			this.twiddle[size + 2 * j] = (float) (0.5 * Math.cos(m));
			this.twiddle[size + 2 * j + 1] = (float) (0.5 * (-Math.sin(m)));
		}

		// init bitReverse with bit-reverses of i
		int i0 = size >> 3;
		// The inner loop reverses logSize-1 bits of i. For size 64, msb is 16 and mask is 31. i=1
		// gives acc 16, so entries 2 and 3 become (~16 & 31) - 1 = 14 and 16; i=0 gives 30 and 0.
		int msb = 1 << (logSize - 2);
		int mask = (1 << (logSize - 1)) - 1;
		for (int i = 0; i < i0; i++) {
			int acc = 0;
			for (int j = 0; (msb >> j) != 0; j++)
			{
				if (((msb >> j) & i) != 0) {
					acc |= 1 << j;
				}
			}
			this.bitReverse[i * 2] = (~acc & mask) - 1;
			this.bitReverse[(i * 2) + 1] = acc;
		}
	}

	/**
	 * Shares the tables by reference instead of rebuilding them.
	 */
	public Mdct(final Mdct src) {
		this.size = src.size;
		this.logSize = src.logSize;
		this.bitReverse = src.bitReverse;
		this.twiddle = src.twiddle;
	}

	/**
	 * out must hold at least size floats and in at least size/2. The result is written into out,
	 * which is also returned.
	 */
	public float[] transform(float[] out, final float[] in) {
		// step 1: rotation to generate complex values

		final int n2 = size >> 1;
		final int n4 = size >> 2;

		// Step 1 reads only in[0..size/2) and writes only out[size/2..size). This loop takes the
		// odd inputs from the top down, uses twiddle pairs from index size/4 upward, and fills out
		// downward from 3·size/4.
		int iIn = n2 - 7;
		int iTwiddle = (-1) + n4;
		int o2 = n2 + n4;

		/* Rotate first half. */
		while (iIn >= 0) {
			float A0;
			float A2;
			float A4;
			float A5;
			float A6;
			float A7;

			A6 = in[iIn + 6];
			A4 = in[iIn + 4];
			A2 = in[iIn + 2];
			A0 = in[iIn + 0];
			A5 = twiddle[++iTwiddle];
			A7 = twiddle[++iTwiddle];
			out[--o2] = ((-A6 * A5) + (A4 * A7));
			out[--o2] = ((-A6 * A7) - (A4 * A5));
			A5 = twiddle[++iTwiddle];
			A7 = twiddle[++iTwiddle];
			out[--o2] = ((-A2 * A5) + (A0 * A7));
			out[--o2] = ((-A2 * A7) - (A0 * A5));
			iIn -= 8;
		}

		// The second half takes the even inputs, walks the twiddles down from size/4 and fills
		// out[3·size/4..size) upward. Each loop produces size/4 values.
		iIn = n2 - 8;
		iTwiddle = n4;
		o2 = n2 + n4 - 1;

		/* Rotate second half. */
		while (iIn >= 0)
		{
			float A0;
			float A2;
			float A4;
			float A5;
			float A6;
			float A7;

			A6 = in[iIn + 6];
			A4 = in[iIn + 4];
			A2 = in[iIn + 2];
			A0 = in[iIn + 0];
			A5 = twiddle[--iTwiddle];
			A7 = twiddle[--iTwiddle];
			out[++o2] = ((A6 * A7) + (A4 * A5));
			out[++o2] = ((A4 * A7) - (A6 * A5));
			A5 = twiddle[--iTwiddle];
			A7 = twiddle[--iTwiddle];
			out[++o2] = ((A2 * A7) + (A0 * A5));
			out[++o2] = ((A0 * A7) - (A2 * A5));
			iIn -= 8;
		}

		/* step 2: in-place cascade fft */
		iIn = n2;
		int iOut = n2;

		float T0;
		float T1;
		
		int S0;
		int S1;

		// The first stage runs only when size exceeds 64. It adds the top quarter of out into
		// itself and rotates the differences into the lower quarter. Each pass handles four
		// complex pairs, with the twiddle index stepping by 16.
		if (logSize > 6) {
			for (int T = iOut + iIn - 8, t = iOut + (iIn >> 1) - 8, inc = 0; t >= iOut; inc += 16, t -= 8, T -= 8) {
				S0 = inc;
				S1 = inc + 4;

				T0 = out[T + 6] - out[t + 6];
				T1 = out[T + 7] - out[t + 7];

				out[T + 6] += out[t + 6];
				out[T + 7] += out[t + 7];
				out[t + 6] = ((T1 * twiddle[S0 + 1]) + (T0 * twiddle[S0]));
				out[t + 7] = ((T1 * twiddle[S0]) - (T0 * twiddle[S0 + 1]));

				T0 = out[T + 4] - out[t + 4];
				T1 = out[T + 5] - out[t + 5];
				out[T + 4] += out[t + 4];
				out[T + 5] += out[t + 5];
				out[t + 4] = ((T1 * twiddle[S1 + 1]) + (T0 * twiddle[S1]));
				out[t + 5] = ((T1 * twiddle[S1]) - (T0 * twiddle[S1 + 1]));

				S0 = inc + 8;
				T0 = out[T + 2] - out[t + 2];
				T1 = out[T + 3] - out[t + 3];
				out[T + 2] += out[t + 2];
				out[T + 3] += out[t + 3];
				out[t + 2] = ((T1 * twiddle[S0 + 1]) + (T0 * twiddle[S0]));
				out[t + 3] = ((T1 * twiddle[S0]) - (T0 * twiddle[S0 + 1]));

				S1 = inc + 12;
				T0 = (out[T]) - (out[t]);
				T1 = out[T + 1] - out[t + 1];
				out[T] += out[t];
				out[T + 1] += out[t + 1];
				out[t] = ((T1 * twiddle[S1 + 1]) + (T0 * twiddle[S1]));
				out[t + 1] = ((T1 * twiddle[S1]) - (T0 * twiddle[S1 + 1]));
			}
		}
		// The middle stages repeat the same butterfly on 2^e blocks of width (size/2)>>e, with the
		// twiddle stride growing to 16<<e. For size 256, E is 2, so only e=1 runs, on two blocks
		// of 64.
		int E = logSize - 6;
		for (int e = 1; e < E; e++) {
			int E0 = 1 << e;
			int S2 = iIn >> e;
			int O = iOut;

			for(int J=0;J<E0;J++,O+=S2) {
				for(int T = O + S2 - 8, t = O + (S2 >> 1) - 8, inc = 0; t >= O; inc += (16 << e), t-=8,T-=8) {
					S0 = inc;

					T0 = out[T + 6] - out[t + 6];
					T1 = out[T + 7] - out[t + 7];

					out[T + 6] += out[t + 6];
					out[T + 7] += out[t + 7];
					out[t + 6] = ((T1 * twiddle[S0 + 1]) + (T0 * twiddle[S0]));
					out[t + 7] = ((T1 * twiddle[S0]) - (T0 * twiddle[S0 + 1]));

					S1 = inc + (4 << e);
					T0 = out[T + 4] - out[t + 4];
					T1 = out[T + 5] - out[t + 5];
					out[T + 4] += out[t + 4];
					out[T + 5] += out[t + 5];
					out[t + 4] = ((T1 * twiddle[S1 + 1]) + (T0 * twiddle[S1]));
					out[t + 5] = ((T1 * twiddle[S1]) - (T0 * twiddle[S1 + 1]));

					S0 = S1 + (4 << e);
					T0 = out[T + 2] - out[t + 2];
					T1 = out[T + 3] - out[t + 3];
					out[T + 2] += out[t + 2];
					out[T + 3] += out[t + 3];
					out[t + 2] = ((T1 * twiddle[S0 + 1]) + (T0 * twiddle[S0]));
					out[t + 3] = ((T1 * twiddle[S0]) - (T0 * twiddle[S0 + 1]));

					S1 = S0 + (4 << e);
					T0 = (out[T]) - (out[t]);
					T1 = out[T + 1] - out[t + 1];
					out[T] += out[t];
					out[T + 1] += out[t + 1];
					out[t] = ((T1 * twiddle[S1 + 1]) + (T0 * twiddle[S1]));
					out[t + 1] = ((T1 * twiddle[S1]) - (T0 * twiddle[S1 + 1]));
				}
			}
		}
		float T;
		float U;
		// Every 32-float block of the upper half gets two more stages using the fixed cos(π/8),
		// cos(π/4) and cos(3π/8) constants. With the earlier stages, this makes log2(size/2)
		// stages in all. This loop is why size must be at least 64.
		for(int I = 0;I < n2;I += 32) {
			T = out[I + n2 + 30] - out[I + n2 + 14];
			out[I + n2 + 30] += out[I + n2 + 14];
			out[I + n2 + 14] = T;

			T = out[I + n2 + 31] - out[I + n2 + 15];
			out[I + n2 + 31] += out[I + n2 + 15];
			out[I + n2 + 15] = T;

			T = out[I + n2 + 28] - out[I + n2 + 12];
			U = out[I + n2 + 29] - out[I + n2 + 13];
			out[I + n2 + 28] += out[I + n2 + 12];
			out[I + n2 + 29] += out[I + n2 + 13];
			out[I + n2 + 12] = ((T * COS_PI_8) - (U * COS_3PI_8));
			out[I + n2 + 13] = ((T * COS_3PI_8) + (U * COS_PI_8));

			T = out[I + n2 + 26] - out[I + n2 + 10];
			U = out[I + n2 + 27] - out[I + n2 + 11];
			out[I + n2 + 26] += out[I + n2 + 10];
			out[I + n2 + 27] += out[I + n2 + 11];
			out[I + n2 + 10] = (((T - U) * COS_PI_4));
			out[I + n2 + 11] = (((T + U) * COS_PI_4));

			T = out[I + n2 + 24] - out[I + n2 + 8];
			U = out[I + n2 + 25] - out[I + n2 + 9];
			out[I + n2 + 24] += out[I + n2 + 8];
			out[I + n2 + 25] += out[I + n2 + 9];
			out[I + n2 + 8] = ((T * COS_3PI_8) - (U * COS_PI_8));
			out[I + n2 + 9] = ((U * COS_3PI_8) + (T * COS_PI_8));

			T = out[I + n2 + 22] - out[I + n2 + 6];
			U = out[I + n2 + 7] - out[I + n2 + 23];
			out[I + n2 + 22] += out[I + n2 + 6];
			out[I + n2 + 23] += out[I + n2 + 7];
			out[I + n2 + 6] = U;
			out[I + n2 + 7] = T;

			T = out[I + n2 + 4] - out[I + n2 + 20];
			U = out[I + n2 + 5] - out[I + n2 + 21];
			out[I + n2 + 20] += out[I + n2 + 4];
			out[I + n2 + 21] += out[I + n2 + 5];
			out[I + n2 + 4] = ((U * COS_PI_8) + (T * COS_3PI_8));
			out[I + n2 + 5] = ((U * COS_3PI_8) - (T * COS_PI_8));

			T = out[I + n2 + 2] - out[I + n2 + 18];
			U = out[I + n2 + 3] - out[I + n2 + 19];
			out[I + n2 + 18] += out[I + n2 + 2];
			out[I + n2 + 19] += out[I + n2 + 3];
			out[I + n2 + 2] = (((U + T) * COS_PI_4));
			out[I + n2 + 3] = (((U - T) * COS_PI_4));

			T = out[I + n2] - out[I + n2 + 16];
			U = out[I + n2 + 1] - out[I + n2 + 17];
			out[I + n2 + 16] += out[I + n2];
			out[I + n2 + 17] += out[I + n2 + 1];
			out[I + n2] = ((U * COS_3PI_8) + (T * COS_PI_8));
			out[I + n2 + 1] = ((U * COS_PI_8) - (T * COS_3PI_8));

			// The two 16-float halves of the block are finished by the 16- and 8-point
			// butterflies.
			s_butterfly_16(out, I + n2);
			s_butterfly_16(out, I + n2 + 16);
		}

		// step 3

		int n3 = (size >> 1) - 4;

		// Step 3 takes each bitReverse pair and reads two complex values from the upper half. It
		// combines them with the twiddles from index size upward and writes the lower half from
		// both ends: k rises from 0 while n3 falls from size/2 - 4. The loop ends where they meet
		// at size/4. That uses all size/4 bitReverse entries and size/8 twiddle pairs.
		for (int i = 0, j = size - 1, k = 0; k < n3; i += 4, k += 4, n3 -= 4) {
			float r0;
			float r1;
			float r2;
			float r3;
			float t0;
			float t1;
			float w0;
			float w1;
			float u0;
			float u1;
			float h0;
			float h1;

			int p0 = n2 + bitReverse[i + 0];
			int p1 = n2 + bitReverse[i + 1];
			r0 = out[p0];
			r1 = out[p0 + 1];
			r2 = out[p1];
			r3 = out[p1 + 1];

			t0 = (r1 - r3);
			t1 = (r0 + r2);
			w0 = twiddle[++j];
			w1 = twiddle[++j];
			u0 = (t1 * w0) + (t0 * w1);
			u1 = (t1 * w1) - (t0 * w0);
			h0 = (r1 + r3) * 0.5f;
			h1 = (r0 - r2) * 0.5f;

			out[k + 0] = h0 + u0;
			out[n3 + 2] = h0 - u0;
			out[k + 1] = h1 + u1;
			out[n3 + 3] = u1 - h1;

			p0 = n2 + bitReverse[i + 2];
			p1 = n2 + bitReverse[i + 3];
			r0 = out[p0];
			r1 = out[p0 + 1];
			r2 = out[p1];
			r3 = out[p1 + 1];

			t0 = (r1 - r3);
			t1 = (r0 + r2);
			w0 = twiddle[++j];
			w1 = twiddle[++j];
			u0 = (t1 * w0) + (t0 * w1);
			u1 = (t1 * w1) - (t0 * w0);
			h0 = (r1 + r3) * 0.5f;
			h1 = (r0 - r2) * 0.5f;

			out[k + 2] = h0 + u0;
			out[n3] = h0 - u0;
			out[k + 3] = h1 + u1;
			out[n3 + 1] = u1 - h1;
		}

		// step 4: final rotation, then unfold the quarters into the output
		float r0;
		float r1;
		float r2;
		float r3;

		// The post-rotation reads the lower half in order with twiddles size/2 to size-1. It
		// writes one result downward from 3·size/4 and one upward from it, filling the whole upper
		// half. Reads never overlap writes.
		int iSrc = -1;
		o2 = n2 + n4;
		int o3 = n2 + n4 - 1;
		iTwiddle = n2 - 1;

		while (iSrc + 1 < o2) {
			r0 = twiddle[++iTwiddle];
			r1 = twiddle[++iTwiddle];
			r2 = out[++iSrc];
			r3 = out[++iSrc];
			out[--o2] = (r2 * r1) - (r3 * r0);
			out[++o3] = -((r2 * r0) + (r3 * r1));

			r0 = twiddle[++iTwiddle];
			r1 = twiddle[++iTwiddle];
			r2 = out[++iSrc];
			r3 = out[++iSrc];
			out[--o2] = (r2 * r1) - (r3 * r0);
			out[++o3] = -((r2 * r0) + (r3 * r1));

			r0 = twiddle[++iTwiddle];
			r1 = twiddle[++iTwiddle];
			r2 = out[++iSrc];
			r3 = out[++iSrc];
			out[--o2] = (r2 * r1) - (r3 * r0);
			out[++o3] = -((r2 * r0) + (r3 * r1));

			r0 = twiddle[++iTwiddle];
			r1 = twiddle[++iTwiddle];
			r2 = out[++iSrc];
			r3 = out[++iSrc];
			out[--o2] = (r2 * r1) - (r3 * r0);
			out[++o3] = -((r2 * r0) + (r3 * r1));
		}

		// This copy must come before the next loop, which overwrites out[size/2..3·size/4). It
		// sets out[0..size/4) to that range reversed and out[size/4..size/2) to its negation, so
		// out[size/4 + k] = -out[size/4 - 1 - k].
		int o1 = n4;
		int o0 = n4;
		o2 = n2 + n4;

		while (o0 < o2) {
			out[o0++] = -(out[--o1] = out[--o2]);
			out[o0++] = -(out[--o1] = out[--o2]);
			out[o0++] = -(out[--o1] = out[--o2]);
			out[o0++] = -(out[--o1] = out[--o2]);
		}

		// The third quarter becomes the fourth quarter reversed: out[3·size/4 - 1] takes
		// out[3·size/4], and so on. The fourth quarter is left unchanged.
		int j = n2 + n4;
		int k = n2 + n4 - 1;
		while (j > n2) {
			out[--j] = out[++k];
			out[--j] = out[++k];
			out[--j] = out[++k];
			out[--j] = out[++k];
		}
		return(out);
	}

	/**
	 * This is an in-place 8-point complex butterfly on x[i..i+16). The even positions get the
	 * cos(π/4) rotations, and the halves are then finished by two 4-point butterflies.
	 */
	private static void s_butterfly_16(float[] x, int i) {
		float r0 = x[i + 1] - x[i + 9];
		float r1 = x[i + 0] - x[i + 8];

		x[i + 8] += x[i + 0];
		x[i + 9] += x[i + 1];

		x[i + 0] = ((r0 + r1) * COS_PI_4);
		x[i + 1] = ((r0 - r1) * COS_PI_4);

		r0 = (x[i + 3] - x[i + 11]);
		r1 = (x[i + 10] - x[i + 2]);
		x[i + 10] += x[i + 2];
		x[i + 11] += x[i + 3];

		x[i + 2] = r0;
		x[i + 3] = r1;

		r0 = x[i + 12] - x[i + 4];
		r1 = x[i + 13] - x[i + 5];
		x[i + 12] += x[i + 4];
		x[i + 13] += x[i + 5];

		x[i + 4] = ((r0 - r1) * COS_PI_4);
		x[i + 5] = ((r0 + r1) * COS_PI_4);

		r0 = x[i + 14] - x[i + 6];
		r1 = x[i + 15] - x[i + 7];
		x[i + 14] += x[i + 6];
		x[i + 15] += x[i + 7];

		x[i + 6] = r0;
		x[i + 7] = r1;

		s_butterfly_8(x, i);
		s_butterfly_8(x, i + 8);
	}

	/**
	 * This is an in-place 4-point complex butterfly on x[i..i+8), using only sums and differences.
	 * x[i+6] and x[i+4] end up holding the sums of all the real inputs.
	 */
	private static void s_butterfly_8 (float[] x, int i) {
		final float r0 = x[i + 6] + x[i + 2];
		final float r1 = x[i + 6] - x[i + 2];
		final float r2 = x[i + 4] + x[i + 0];
		final float r3 = x[i + 4] - x[i + 0];

		x[i + 6] = r0 + r2;
		x[i + 4] = r0 - r2;

		final float r4 = x[i + 1] - x[i + 5];
		final float r5 = x[i + 7] - x[i + 3];
		final float r6 = x[i + 5] + x[i + 1];
		final float r7 = x[i + 7] + x[i + 3];

		x[i + 2] = r1 + r4;
		x[i + 0] = r1 - r4;
		x[i + 3] = r5 + r3;
		x[i + 1] = r5 - r3;
		x[i + 7] = r7 + r6;
		x[i + 5] = r7 - r6;
	}
}
