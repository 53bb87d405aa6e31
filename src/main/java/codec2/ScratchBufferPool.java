/*
 * Hands out a new Mdct on every call. For sizes 256, 512, 1024 and 2048 it is built from a static
 * instance created once at class load; for any other size it is built from the size alone.
 */
package codec2;

public final class ScratchBufferPool {

    private final static Mdct pool256  = new Mdct(256);
    private final static Mdct pool512  = new Mdct(512);
    private final static Mdct pool1024 = new Mdct(1024);
    private final static Mdct pool2048 = new Mdct(2048);

    public static Mdct obtainBuffer(int size) {
        Mdct buffer;
        switch (size) {
            case 256:
                buffer = new Mdct(pool256);
                break;
            case 512:
                buffer = new Mdct(pool512);
                break;
            case 1024:
                buffer = new Mdct(pool1024);
                break;
            case 2048:
                buffer = new Mdct(pool2048);
                break;
            default:
                buffer = new Mdct(size);
                break;
        }
        return buffer;
    }
}
