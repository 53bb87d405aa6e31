/*
 * Holds a 128-color palette and Svc2Decoder, a variant of ScreenVideoDecoder's block format whose
 * blocks carry palette indices or 15-bit colors. Frame and block sizes, band order and frame reuse
 * work as in ScreenVideoDecoder. Each non-empty block is one zlib stream, inflated in a single
 * call and then walked pixel by pixel.
 */
package codec2;

import com.quanoria.io.ByteArray;

import java.io.InputStream;
import java.util.zip.Inflater;

public final class ScreenVideoTables
{
    /**
     * 128 RGB colors without alpha, one for each index below 128; decode adds the opaque alpha.
     */
    private static final int[] palette;

    static {
        palette = new int[] {
            0x000000, 0x333333, 0x666666, 0x999999, 0xCCCCCC, 0xFFFFFF,
            0x330000, 0x660000, 0x990000, 0xCC0000, 0xFF0000,
            0x003300, 0x006600, 0x009900, 0x00CC00, 0x00FF00,
            0x000033, 0x000066, 0x000099, 0x0000CC, 0x0000FF,
            0x333300, 0x666600, 0x999900, 0xCCCC00, 0xFFFF00,
            0x003333, 0x006666, 0x009999, 0x00CCCC, 0x00FFFF,
            0x330033, 0x660066, 0x990099, 0xCC00CC, 0xFF00FF,
                    0xFFFF33, 0xFFFF66, 0xFFFF99, 0xFFFFCC, 0xFF33FF, 0xFF66FF, 0xFF99FF, 0xFFCCFF,
                    0x33FFFF, 0x66FFFF, 0x99FFFF, 0xCCFFFF, 0xCCCC33, 0xCCCC66, 0xCCCC99, 0xCCCCFF,
                    0xCC33CC, 0xCC66CC, 0xCC99CC, 0xCCFFCC, 0x33CCCC, 0x66CCCC, 0x99CCCC, 0xFFCCCC,
                    0x999933, 0x999966, 0x9999CC, 0x9999FF, 0x993399, 0x996699, 0x99CC99, 0x99FF99,
                    0x339999, 0x669999, 0xCC9999, 0xFF9999, 0x666633, 0x666699, 0x6666CC, 0x6666FF,
                    0x663366, 0x669966, 0x66CC66, 0x66FF66, 0x336666, 0x996666, 0xCC6666, 0xFF6666,
                    0x333366, 0x333399, 0x3333CC, 0x3333FF, 0x336633, 0x339933, 0x33CC33, 0x33FF33,
                    0x663333, 0x993333, 0xCC3333, 0xFF3333, 0x003366, 0x336600, 0x660033, 0x006633,
                    0x330066, 0x663300, 0x336699, 0x669933, 0x993366, 0x339966, 0x663399, 0x996633,
                    0x6699CC, 0x99CC66, 0xCC6699, 0x66CC99, 0x9966CC, 0xCC9966, 0x99CCFF, 0xCCFF99,
                    0xFF99CC, 0x99FFCC, 0xCC99FF, 0xFFCC99, 0x111111, 0x222222, 0x444444, 0x555555,
                    0xAAAAAA, 0xBBBBBB, 0xDDDDDD, 0xEEEEEE
        };
    }

    public static final class Svc2Decoder extends MpegCodec
    {
        /**
         * Two frame buffers used in turn, the current one starting as a copy of the previous
         * frame.
         */
        private int     planeCount = 2;
        private int     frameNumber = 0;
        private int     width = 0;
        private int     height = 0;
        private int[][] planes = null;
        private int     blockWidth = 0;
        private int     blockHeight = 0;
        private byte[]  inputBuffer = null;
        /**
         * Holds one inflated block and is sized like inputBuffer.
         */
        private byte[]  outputBuffer = null;

        private Inflater inflater = null;

        public Svc2Decoder()            {this((byte) 0);}
        /**
         * The argument is ignored; the inflater expects a zlib header.
         */
        public Svc2Decoder(final byte ignored) {this.planeCount = 2; this.inflater = new Inflater(false);}

        @Override
        public final int getTrackCount()
        {
            return 0x14950b6;
        }

        @Override
        public final void decode(final Object arg, final ByteArray byteArray, final MediaSink.Listener bitReader) throws Exception
        {
            InputStream is = new ByteArrayInput(byteArray);
            MediaSink.Listener reader = bitReader;
            InputStream input     = is;
            Object   object = arg;
            Svc2Decoder decoder = this;
            final int widthHigh  = input.read();
            final int widthLow   = input.read();
            final int heightHigh = input.read();
            final int heightLow  = input.read();
            // Same header as ScreenVideoDecoder: the top nibble gives the block size in 16-pixel
            // steps, and the remaining 12 bits the frame size.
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
                decoder.outputBuffer = new byte[3 * decoder.blockWidth * decoder.blockHeight + 128];
            }
            final int[] plane = decoder.planes[decoder.frameNumber++ % decoder.planes.length];
            // The copy lets empty blocks keep the previous frame's pixels.
            if (decoder.frameNumber > 1)
                System.arraycopy(decoder.planes[(decoder.frameNumber - 2) % decoder.planes.length], 0, plane, 0, plane.length);
            // Only a zero flag byte after the header is decoded.
            if (is.read() != 0)
                throw new IllegalArgumentException("Non-0x00 SVC2 is not supported");
            int row = height;
            while (row > 0)
            {
                final int rows = Math.min(row, blockHeight);
                row -= rows;
                int x = 0;
                while (x < width) {
                    int columns = (x + blockWidth > width)?(width - x):blockWidth;
                    int size;
                    if ((size = BinaryIo.readShortBE(is)) == 0) {
                        x += columns;
                    } else {
                        // Each non-empty block begins with a format byte counted in size; only 16
                        // is decoded, and size - 1 compressed bytes follow.
                        if (is.read() != 16)
                            throw new IllegalArgumentException("Non-0x10 image format is not supported");
                        int pixelIndex = 0;
                        if (size - 1 > decoder.inputBuffer.length)
                            throw new IllegalArgumentException("Block size exceeds buffer length");
                        is.read(decoder.inputBuffer, 0, size - 1);
                        decoder.inflater.setInput(decoder.inputBuffer, 0, size - 1);
                        // One inflate call fills at most outputBuffer; inflatedLength bounds the
                        // pixel walk.
                        final int inflatedLength = decoder.inflater.inflate(decoder.outputBuffer);
                        decoder.inflater.reset();
                        final ByteArrayInput pixelInput = new ByteArrayInput(new ByteArray(decoder.outputBuffer, 0, inflatedLength));
                        int color;
                        int rgb15;
                        while (pixelInput.available() > 0) {
                            // values below 128 index the palette, others are 15-bit RGB
                            if ((color = pixelInput.read()) < 128) {
                                color = ScreenVideoTables.palette[color];
                            } else {
                                // The two bytes form a 15-bit value with five bits per component,
                                // red highest, and each component moves to the top of its 8-bit
                                // channel. Example: 0xFC 0x00 gives red 0xF8 with green and blue
                                // 0, so 0xF80000.
                                rgb15 = (color << 8) + pixelInput.read();
                                color = ((rgb15 << 9) & 0xF80000) | ((rgb15 << 6) & 0xF800) + (rgb15 << 3 & 0xF8);
                            }
                            // Stops more pixels than the block holds from being written.
                            if (pixelIndex >= rows * columns)
                                throw new IllegalArgumentException("Block data exceeds block size");
                            // Pixels run left to right, with rows bottom-up inside the block: with
                            // 64 columns and 16 rows, pixelIndex 70 is column 6 of image row row +
                            // 14. Subtracting 16777216 sets the top byte to 0xFF for any 24-bit
                            // color.
                            plane[x + pixelIndex % columns + (row + rows - (pixelIndex / columns + 1)) * width] = color - 16777216;
                            ++pixelIndex;
                        }
                        x += columns;
                    }
                }
            }
            // Emits the buffer itself, which the decode after next overwrites.
            reader.onData(new VideoFrame3(width, height, plane, object));
        }
    }
}
