package codec2;

import com.quanoria.io.ByteArray;

public final class DiscardDecoder extends AbstractHandler
{
    public DiscardDecoder()
    {
        super(0x3c2300);
    }

    @Override
    public final void write(final Object userData, final ByteArray data, final Listener listener) {}
}
