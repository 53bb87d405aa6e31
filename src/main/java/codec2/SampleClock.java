package codec2;

/**
 * Counts audio samples at a fixed rate and tells the time they add up to.
 */
public final class SampleClock {

    private final int rate;
    private long samples;

    public SampleClock(final int rate) {
        this.rate = rate;
    }

    public void advance(final long count) {
        this.samples += count;
    }

    /** The time of the samples counted so far, in milliseconds. */
    public long getPosition() {
        return this.samples * 1000 / this.rate;
    }

    public long currentTime() {
        return getPosition();
    }

}
