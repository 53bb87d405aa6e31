/*
 * Decodes block-based screen-video frames into ARGB int pixels and hands each one to the listener
 * as a VideoFrame3. A four-byte header gives the frame and block sizes. Blocks then follow left to
 * right, in bands from the bottom of the image up; each block is either empty and kept from the
 * previous frame, or a zlib stream of BGR rows. Frame buffers and the compressed-input buffer
 * persist across calls and are reallocated only when the sizes change.
 */
package codec2;

import com.quanoria.io.ByteArray;

import java.io.InputStream;
import java.util.zip.Inflater;

public final class ScreenVideoDecoder extends MpegCodec
{
    /**
     * Number of frame buffers used in turn; each new frame starts as a copy of the one before.
     */
    private int     planeCount = 2;
    private int     frameNumber = 0;
    private int     width = 0;
    private int     height = 0;
    private int[][] planes = null;
    private int     blockWidth = 0;
    private int     blockHeight = 0;
    private byte[]  inputBuffer = null;

    private Inflater inflater = null;

    public ScreenVideoDecoder()            {this((byte) 0);}
    /**
     * The argument is ignored; the inflater expects a zlib header.
     */
    public ScreenVideoDecoder(final byte ignored) {this.planeCount = 2; this.inflater = new Inflater(false);}

    @Override
    public final int getTrackCount()
    {
        return 0x14950b5;
    }

    @Override
    public final void decode(final Object arg, final ByteArray byteArray, final Listener bitReader) throws Exception
    {
        InputStream is = new ByteArrayInput(byteArray);
        Listener    reader    = bitReader;
        InputStream input     = is;
        Object   object = arg;
        ScreenVideoDecoder decoder = this;
        final int widthHigh  = input.read();
        final int widthLow   = input.read();
        final int heightHigh = input.read();
        final int heightLow  = input.read();
        // The top 4 bits give the block size in 16-pixel steps, and the low 12 bits give the frame
        // size. Example: 0x31 0x40 gives blocks 64 wide and width 320.
        final int blockWidth  = (widthHigh >> 4) + 1 << 4;
        final int width       = ((widthHigh & 0xF) << 8) + widthLow;
        final int blockHeight = (heightHigh >> 4) + 1 << 4;
        final int height      = ((heightHigh & 0xF) << 8) + heightLow;
        if (decoder.width != width || decoder.height != height)
        {
            decoder.width = width;
            decoder.height = height;
            decoder.planes = new int[decoder.planeCount][];
            for (int i = 0; i < decoder.planes.length; ++i)
                decoder.planes[i] = new int[decoder.width * decoder.height];
        }
        if (decoder.blockWidth != blockWidth || decoder.blockHeight != blockHeight)
        {
            decoder.blockWidth = blockWidth;
            decoder.blockHeight = blockHeight;
            decoder.inputBuffer = new byte[3 * decoder.blockWidth * decoder.blockHeight + 128];
        }
        // frameNumber moves on here; the copy below is skipped on the first frame, when no
        // previous frame exists.
        final int[] array = decoder.planes[decoder.frameNumber++ % decoder.planes.length];
        if (decoder.frameNumber > 1)
            System.arraycopy(decoder.planes[(decoder.frameNumber - 2) % decoder.planes.length], 0, array, 0, array.length);
        int row = height;
        while (row > 0)
        {
            // Bands come from the bottom: height 40 with block height 16 gives bands of 16, 16 and
            // 8 rows starting at rows 24, 8 and 0.
            final int rows = Math.min(row, blockHeight);
            row -= rows;
            int x = 0;
            while (x < width) {
                // The last block in a band is narrower when width is not a multiple of blockWidth.
                int columns = (x + blockWidth > width)?(width - x):blockWidth;
                int size;
                // A size of zero means the block keeps the copied pixels.
                if ((size = BinaryIo.readShortBE(is)) == 0) {
                    x += columns;
                } else {
                    if (size > decoder.inputBuffer.length)
                        throw new IllegalArgumentException("Block size exceeds buffer length");
                    is.read(decoder.inputBuffer, 0, size);
                    decoder.inflater.setInput(decoder.inputBuffer, 0, size);
                    final byte[] pixels = new byte[3 * columns];
                    for (int r = 0; r < rows; ++r) {
                        // One inflate per pixel row, bottom row of the block first; the bytes are
                        // blue, green, red, and alpha is forced opaque.
                        decoder.inflater.inflate(pixels);
                        for (int k = 0; k < columns; ++k) {
                            final int p = 3 * k;
                            array[x + (row + rows - r - 1) * width + k] = -16777216 + (((pixels[p + 2] & 255) << 16) + ((pixels[p + 1] & 255) << 8)) + (pixels[p] & 255);
                        }
                    }
                    // Reset so the next block starts a new zlib stream.
                    decoder.inflater.reset();
                    x += columns;
                }
            }
        }
        reader.onData(new VideoFrame3(width, height, array, object));
    }
}
