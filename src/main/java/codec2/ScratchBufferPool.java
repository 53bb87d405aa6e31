package codec2;

public final class ScratchBufferPool {

    private final static ScratchBuffer pool256  = new ScratchBuffer(256);
    private final static ScratchBuffer pool512  = new ScratchBuffer(512);
    private final static ScratchBuffer pool1024 = new ScratchBuffer(1024);
    private final static ScratchBuffer pool2048 = new ScratchBuffer(2048);

    public static ScratchBuffer obtainBuffer(int size) {
        ScratchBuffer buffer;
        switch (size) {
            case 256:
                buffer = new ScratchBuffer(pool256);
                break;
            case 512:
                buffer = new ScratchBuffer(pool512);
                break;
            case 1024:
                buffer = new ScratchBuffer(pool1024);
                break;
            case 2048:
                buffer = new ScratchBuffer(pool2048);
                break;
            default:
                buffer = new ScratchBuffer(size);
                break;
        }
        return buffer;
    }
}
