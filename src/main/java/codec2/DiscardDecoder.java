package codec2;

import com.quanoria.io.ByteArray;

import codec2.Codec.BitReader;

public final class DiscardDecoder extends AbstractHandler
{
    public DiscardDecoder()
    {
        super(0x3c2300);
    }

    @Override
    public final void write(final Object userData, final ByteArray data, final BitReader bitReader) {}
}
