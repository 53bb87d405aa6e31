/*
 * Blocks of luma, Cb and Cr samples 16 wide, whose chroma rows are addressed 8 wide. A block can
 * be averaged with another or receive a rectangle copied from one.
 */
package codec2;

public final class Picture {
    private int width = 16;
    public final int[] luma = new int[256];
    public final int[] cb = new int[256];
    public final int[] cr = new int[256];
  
    public Picture() {
	      this((byte)0);
    }

    private Picture(byte marker) { 
    }

    public final void average(Picture other) {
        Picture to = other;
        Picture from = this;
        for (int i = 0; i < 256; ++i) {
            // The average rounds half up: (a + b + 1) >> 1, so 3 and 4 give 4.
            from.luma[i] = from.luma[i] + to.luma[i] + 1 >> 1;
        }
        for (int i = 0; i < 256; ++i) {
            from.cb[i] = from.cb[i] + to.cb[i] + 1 >> 1;
            from.cr[i] = from.cr[i] + to.cr[i] + 1 >> 1;
        }
    }

    public final void copyRegion(int x, int y, int width, int height, Picture other) {
	for (int dy = y, n = y + height; dy < n; ++dy) {
		for (int dx = x, m = x + width; dx < m; ++dx) {
			this .luma[dy * this .width + dx] = other.luma[dy * this.width + dx];
		}
	}

	// Chroma is copied at half resolution, so a region at x 4 and width 8 covers chroma columns 2
	// to 5.
	for (int dy = y / 2, n = (y + height) / 2; dy < n; ++dy) {
		for (int dx = x / 2, m = (x + width) / 2; dx < m; ++dx) {
			this.cb[dy * (this.width / 2) + dx] = other.cb[dy * (this.width / 2) + dx];
			this.cr[dy * (this.width / 2) + dx] = other.cr[dy * (this.width / 2) + dx];
		}
	}
    }
}
