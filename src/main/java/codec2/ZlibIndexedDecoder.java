/*
 * Inflates each sample as its own zlib stream into a reusable 2 MiB buffer, then passes the
 * inflated bytes to an IndexedImageDecoder, which keeps the frame history and emits the frames.
 */
package codec2;

import com.quanoria.io.ByteArray;

import java.util.zip.Inflater;

public final class ZlibIndexedDecoder extends MpegCodec
{
    private final IndexedImageDecoder pixelDecoder;

    private       Inflater            inflater;
    private       byte[]              buffer = new byte[1024 * 1024 * 2];

    public ZlibIndexedDecoder(final int width, final int height, final int[] palette, final int bitsPerPixel)
    {
        this.pixelDecoder = new IndexedImageDecoder(width, height, palette, bitsPerPixel);
        this.inflater     = new Inflater(false);
    }

    @Override
    public final int getTrackCount()
    {
        return 0x14d2082;
    }

    @Override
    public final void decode(final Object userData, final ByteArray data, final Listener bitReader) throws Exception
    {
        // Resetting first keeps state from the previous sample out of this one.
        this.inflater.reset();
        this.inflater.setInput(data.array, data.offset, data.length);

        final int len = inflater.inflate(buffer, 0, buffer.length);

        // The ByteArray wraps the shared buffer, which the next decode overwrites.
        pixelDecoder.writeAsync(userData, new ByteArray(buffer, 0, len), bitReader);
    }
}
