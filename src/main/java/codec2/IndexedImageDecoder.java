/*
 * Decodes palettized frames of 8 or 4 bits per pixel into int pixels and hands each finished frame
 * to the listener as a VideoFrame3. A sample whose length equals a full raw frame is read as
 * uncompressed rows; any other length is read as two-byte run-length codes. Frames live in history
 * buffers picked in turn by frameCounter. Run-length frames start from a copy of the previous
 * frame, so pixels the stream skips keep their old values. Input rows are bottom-up: the first row
 * read lands at y = height - 1.
 */
package codec2;

import com.quanoria.io.ByteArray;

public final class IndexedImageDecoder extends MpegCodec
{
    private final int     width;
    private final int     height;
    /**
     * Maps a pixel index to its int color; 8-bit data indexes it with 0..255, 4-bit data with
     * 0..15.
     */
    private final int[]   palette;
    /**
     * Only 8 and 4 are decoded; any other value leaves the current buffer as it is and still emits
     * it.
     */
    private final int     bitsPerPixel;
    /**
     * Frame buffers used in turn: each decode writes one and reads the one written before it.
     */
    private       int[][] history;
    /**
     * Starts at 1, so the first decode reads slot 0 as the previous frame and writes slot 1; with
     * two buffers the next decode reads 1 and writes 0.
     */
    private       int     frameCounter = 1;

    public IndexedImageDecoder(final int width, final int height, final int[] palette, final int bitsPerPixel)
    {
        this.width        = width;
        this.height       = height;
        this.palette      = palette;
        this.bitsPerPixel = bitsPerPixel;
        this.history      = YuvConverter.newPlanes(2, width, height);
    }

    @Override
    public final int getTrackCount()
    {
        return 0x13112c4;
    }

    @Override
    public final void decode(final Object userData, final ByteArray data, final Listener bitReader) throws Exception
    {
        final int[] previousFrame = history[(frameCounter - 1) % history.length];
        final int[] currentFrame  = history[(frameCounter++) % history.length];

        decoding:
        switch (bitsPerPixel)
        {
            case 8:
                // A sample exactly as long as a frame buffer is taken as raw, one palette index
                // per pixel.
                if (data.length == history[0].length)
                {
                    final byte[] array = data.array;
                    int    pos = data.offset;
                    // Rows are stored bottom-up, so the first input row fills the last image row.
                    for (int y = height - 1; y >= 0; --y)
                    {
                        int x = y * width;

                        for (int i = 0; i < width; ++i)
                            currentFrame[x + i] = palette[array[pos++] & 0xFF];
                    }
                }
                else
                {
                    // Copying first means areas skipped by deltas or by an early end of line or
                    // bitmap show the previous frame.
                    System.arraycopy(previousFrame, 0, currentFrame, 0, previousFrame.length);

                    final byte[] array = data.array;
                    int    pos = data.offset;
                    int    y = height - 1;
                    int    column = 0;

                    // Decoding ends when y drops below 0 or on an end-of-bitmap code; the inner
                    // loop is left whenever the row or column changes, so lineStart is recomputed.
                    while (y >= 0)
                    {
                        final int lineStart = y * width + column;
                        int x = lineStart;

                        while (true)
                        {
                            // Each code is two bytes: a count of 1..255 is a run of one color,
                            // while a count of 0 makes the second byte an escape or an
                            // absolute-run length.
                            final int count = array[pos++] & 0xFF;
                            final int value = array[pos++] & 0xFF;

                            if (count == 0)
                            {
                                if (value == 0)
                                {
                                    // end of line
                                    column = 0;
                                    --y;
                                    break;
                                }
                                else if (value == 1)
                                {
                                    // end of bitmap
                                    break decoding;
                                }
                                else if (value == 2)
                                {
                                    // delta: move the position by the next two bytes
                                    column += (array[pos++] & 0xFF) + (x - lineStart);
                                    // column becomes the current x within the row plus the first
                                    // byte. Example: 5 pixels into a row starting at column 0,
                                    // bytes 3 and 1 give column 8 and move y on by one row, the
                                    // same direction as end of line.
                                    y -= array[pos++] & 0xFF;
                                    break;
                                }
                                else
                                {
                                    // Absolute run: value (3..255) literal palette indices follow,
                                    // one per byte.
                                    checkRun(x, value, (y + 1) * width);
                                    for (int i = 0; i < value; ++i)
                                        currentFrame[x++] = palette[array[pos++] & 0xFF];
                                    // absolute runs are padded to an even byte count
                                    if ((value & 1) != 0)
                                        ++pos;
                                }
                            }
                            else
                            {
                                // A run of count pixels, all palette[value].
                                checkRun(x, count, (y + 1) * width);
                                final int color = palette[value];

                                for (int i = 0; i < count; ++i)
                                    currentFrame[x++] = color;
                            }
                        }
                    }
                }
                break;

            case 4:
                // Raw 4-bit data packs two pixels per byte, so a raw sample is half a frame buffer
                // long; the high nibble is the left pixel.
                if (data.length == history[0].length / 2)
                {
                    final byte[] array = data.array;
                    int    pos = data.offset;
                    for (int y = height - 1; y >= 0; --y)
                    {
                        int x = y * width;

                        for (int i = 0, end = width / 2; i < end; ++i)
                        {
                            final int color = array[pos++] & 0xFF;
                            currentFrame[x++] = palette[(color >> 4) & 0x0F];
                            currentFrame[x++] = palette[(color >> 0) & 0x0F];
                        }
                    }
                }
                else
                {
                    // As in the 8-bit case, skipped areas keep the previous frame.
                    System.arraycopy(previousFrame, 0, currentFrame, 0, previousFrame.length);

                    final byte[] array = data.array;
                    int    pos = data.offset;
                    int    y = height - 1;
                    int    column = 0;

                    while (y >= 0)
                    {
                        final int lineStart = y * width + column;
                        int x = lineStart;

                        while (true)
                        {
                            final int count = array[pos++] & 0xFF;
                            final int value = array[pos++] & 0xFF;

                            if (count == 0)
                            {
                                if (value == 0)
                                {
                                    // end of line
                                    column = 0;
                                    --y;
                                    break;
                                }
                                else if (value == 1)
                                {
                                    // end of bitmap
                                    break decoding;
                                }
                                else if (value == 2)
                                {
                                    // delta: move the position by the next two bytes
                                    column += (array[pos++] & 0xFF) + (x - lineStart);
                                    y -= array[pos++] & 0xFF;
                                    break;
                                }
                                else
                                {
                                    // Absolute run of value pixels stored two per byte, high
                                    // nibble first; an odd value uses only the high nibble of its
                                    // last byte. Example: value 5 reads 3 bytes, an odd count, so
                                    // one pad byte is skipped.
                                    checkRun(x, value, (y + 1) * width);
                                    int bytesRead = 0;
                                    for (int i = 0, pairs = value & -2; i < pairs; i += 2)
                                    {
                                        final int color = array[pos++] & 0xFF;
                                        final int highColor = palette[(color >> 4) & 0x0F];
                                        final int lowColor  = palette[(color >> 0) & 0x0F];
                                        currentFrame[x++] = highColor;
                                        currentFrame[x++] = lowColor;
                                        ++bytesRead;
                                    }
                                    if ((value & 1) != 0) {
                                        currentFrame[x++] = palette[((array[pos++] & 0xFF) >> 4) & 0x0F];
                                        ++bytesRead;
                                    }
                                    // absolute runs are padded to an even byte count
                                    if ((bytesRead & 1) != 0)
                                        ++pos;
                                }
                            }
                            else
                            {
                                // The value byte holds two colors that alternate, high nibble
                                // first: count 5 with value 0x12 gives indices 1, 2, 1, 2, 1.
                                checkRun(x, count, (y + 1) * width);
                                final int highColor = palette[(value >> 4) & 0x0F];
                                final int lowColor  = palette[(value >> 0) & 0x0F];

                                for (int i = 0, pairs = count & -2; i < pairs; i += 2) {
                                    currentFrame[x++] = highColor;
                                    currentFrame[x++] = lowColor;
                                }
                                if ((count & 1) != 0)
                                    currentFrame[x++] = highColor;
                            }
                        }
                    }
                }
                break;
        }
        // Emits the buffer itself, which a later decode overwrites when its slot comes round
        // again.
        bitReader.onData(new VideoFrame3(width, height, currentFrame, userData));
    }

    /**
     * Rejects a run that starts at a negative index or would pass rowEnd, the end of row y.
     * Example: width 10 and y 2 give rowEnd 30; x 27 with count 4 throws because only 3 pixels
     * remain.
     */
    private static void checkRun(final int x, final int count, final int rowEnd)
    {
        if (x < 0 || count > rowEnd - x)
            throw new IllegalArgumentException("Run exceeds image row");
    }
}
