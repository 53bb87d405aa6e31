package codec2;

import com.quanoria.io.ByteArray;

import java.io.IOException;

public final class EmptyFrameDecoder extends MpegCodec
{
    @Override
    public final int getTrackCount()
    {
        return 0x14c710e;
    }

    @Override
    public final void decode(final Object userData, final ByteArray data, final Listener bitReader) throws IOException {}
}
