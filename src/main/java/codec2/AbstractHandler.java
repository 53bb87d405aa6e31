package codec2;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;

/**
 * Base for codec handlers.
 */
public abstract class AbstractHandler implements MediaSink {

    private final int typeId;
    protected final Mpeg4Parser context;

    public AbstractHandler(final int typeId) {
        this.typeId = typeId;
        this.context = new Mpeg4Parser();
    }

    public Object invoke(final String name, final Object... args) throws Exception {
        return IInvocable.Method.throwMethodIsNotSupported(name);
    }

    public final void getReader() {

    }

    public final int getTrackCount() {
        return this.typeId;
    }

    /**
     * Processes the data; any exception is reported to the listener.
     */
    public void write(final Object id, final ByteArray data, final Listener station) {
        try {
            this.process(id, data, station);
        } catch (Exception e) {
            station.onError(id, e);
        }
    }

    /**
     * Processes one packet; does nothing by default.
     */
    protected void process(final Object packet, final ByteArray data, final Listener station) throws Exception {

    }
}
