/*
 * Views a slice of a float array by offset and length, sharing the caller's array; equals and
 * hashCode cover only the floats inside the slice, and the hash starts from the length.
 */
package com.quanoria.io;

public final class FloatArray {

	public final float[] array;

	public final int offset;

	public final int length;

	public FloatArray(int bufferSize) {
		this(new float[bufferSize]);
	}

	public FloatArray(float[] array) {
		this(array, 0, array.length);
	}

	public FloatArray(float[] array, int offset) {
		this(array, offset, array.length);
	}

	public FloatArray(float[] array, int offset, int length) {
		this.array = array;
		this.offset = offset;
		// Clamped to the floats after the offset, e.g. 8 floats at offset 5 give at most 3.
		this.length = Math.min(length, array.length - offset);
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (obj == null)
			return false;

		if (obj instanceof FloatArray == false)
			return false;

		FloatArray another = (FloatArray) obj;

		if (length != another.length)
			return false;

		// Bit patterns are compared instead of ==, so identical NaNs match and 0.0 differs from
		// -0.0, consistent with hashCode.
		for (int i = 0; i < length; ++i)
			if (Float.floatToIntBits(array[offset + i]) != Float
					.floatToIntBits(another.array[another.offset + i]))
				return false;

		return true;
	}

	@Override
	public final int hashCode() {
		int hash = length;
		for (int i = 0; i < length; ++i)
			hash = 31 * hash + Float.floatToIntBits(array[offset + i]);
		return hash;
	}

}
