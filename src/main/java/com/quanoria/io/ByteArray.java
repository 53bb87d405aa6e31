/*
 * Views a slice of a byte array by offset and length, keeping a reference to the caller's array
 * rather than a copy; equals and hashCode look only at the bytes inside the slice.
 */
package com.quanoria.io;

public final class ByteArray {

	public final byte[] array;

	public final int offset;

	public final int length;

	public ByteArray(int bufferSize) {
		this(new byte[bufferSize]);
	}

	public ByteArray(byte[] array) {
		this(array, 0, array.length);
	}

	public ByteArray(byte[] array, int offset) {
		this(array, offset, array.length);
	}

	/**
	 * Length is clamped to what follows the offset, so a 10-byte array at offset 4 asked for 100
	 * gets length 6; the two-argument form relies on this.
	 */
	public ByteArray(byte[] array, int offset, int length) {
		this.array = array;
		this.offset = offset;
		this.length = Math.min(length, array.length - offset);
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (obj == null)
			return false;

		if (obj instanceof ByteArray == false)
			return false;

		ByteArray another = (ByteArray) obj;

		if (length != another.length)
			return false;

		for (int i = 0; i < length; ++i)
			if (array[offset + i] != another.array[another.offset + i])
				return false;

		return true;
	}

	@Override
	public final int hashCode() {
		int result = 1;
		for (int i = 0; i < length; ++i)
			result = 31 * result + array[offset + i];
		return result;
	}

}
