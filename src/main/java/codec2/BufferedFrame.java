/*
 * Holds one frame's tag, data arrays and listener together with a count named missing, which only
 * toString reads; for missing 2 and tag "a" it prints "BufferedFrame [2 : a]".
 */
package codec2;

public final class BufferedFrame {

    public final Object tag;
    public final byte[][] data;
    public final MediaSink.Listener callback;
    private int missing;

    public BufferedFrame(final Object tag, final int missing, final byte[][] data, final MediaSink.Listener callback) {
        this.tag = tag;
        this.missing = missing;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public String toString() {
        return new StringBuilder("BufferedFrame [").append(missing).append(" : ").append(tag).append("]").toString();
    }

}
