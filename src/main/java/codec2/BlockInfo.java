package codec2;

/**
 * Describes the layout of a spectral block: the block {@code layout},
 * the window {@code shape}, the band boundaries {@code offsets} with
 * {@code count} bands, the window group lengths ({@code codes}) and
 * optional per-band flags ({@code data}).
 */
public final class BlockInfo {

	public final byte layout;
	public final byte shape;
	public final int[] offsets;
	public final int count;

	public final byte[] codes; // window group lengths
	public final byte[] data; // per-band flags, may be null

	public final int length; // number of windows: 8 or 1
	public final int index; // -1 if unset

	/**
	 * Constructs an eight-window block.
	 *
	 * @param layout block layout
	 * @param shape window shape
	 * @param offsets band boundaries
	 * @param count number of bands
	 * @param mask grouping bits; a zero bit starts a new group
	 */
	public BlockInfo(final int layout, final int shape, final int[] offsets, final int count, final int mask) {
		this.layout = (byte) layout;
		this.shape = (byte) shape;
		this.offsets = offsets;
		this.count = count;
		this.index = -1;
		this.data = null;
		this.length = 8;
		final byte[] tmp = new byte[8];
		int j = 1;
		tmp[j - 1] = 1;
		for (int i = 6;  i >= 0;  i--) {
			if (((mask >> i) & 1) == 0) {
				tmp[(++j) - 1] = 1;
			} else {
				tmp[j - 1]++;
			}
		}
		this.codes = ByteArrays.copyHead(tmp, j);
	}

	/**
	 * Constructs a single-window block.
	 *
	 * @param layout block layout
	 * @param shape window shape
	 * @param offsets band boundaries
	 * @param count number of bands
	 * @param index index value
	 * @param data per-band flags
	 */
	public BlockInfo(final int layout, final int shape, final int[] offsets, final int count, final int index, final byte[] data) {
		this.layout = (byte) layout;
		this.shape = (byte) shape;
		this.offsets = offsets;
		this.count = count;
		this.index = index;
		this.data = data;
		this.length = 1;
		final byte[] tmp = new byte[1];
		tmp[0] = 1;
		this.codes = tmp;
	}

	/**
	 * @param layout block layout
	 * @param shape window shape
	 * @param offsets band boundaries
	 * @param count number of bands
	 */
	public BlockInfo(final int layout, final int shape, final int[] offsets, final int count) {
		this(layout, shape, offsets, count, -1, null);
	}

	public final boolean isShort() {
		if (length == 8)
			return true;
		else
			return false;
	}

}
