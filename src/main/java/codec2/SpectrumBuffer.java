package codec2;

import javazoom.jl.decoder.Obuffer;

/**
 * Output of one MPEG audio frame: 16-bit samples interleaved by channel. counts[ch] is the next
 * write position of channel ch, so counts[0] ends as the total number of samples.
 */
public final class SpectrumBuffer extends Obuffer {
    public final short[] samples;
    public final int[] counts;
    private final int channels;

    public SpectrumBuffer(final int channels) {
        this.channels = channels;
        this.samples = new short[OBUFFERSIZE];
        this.counts = new int[channels];
        reset();
    }

    public void reset() {
        for (int i = 0; i < this.channels; i++) {
            this.counts[i] = i;
        }
    }

    @Override
    public void append(final int channel, final short value) {
        this.samples[this.counts[channel]] = value;
        this.counts[channel] += this.channels;
    }

    @Override
    public void write_buffer(final int val) {
    }

    @Override
    public void close() {
    }

    @Override
    public void clear_buffer() {
        reset();
    }

    @Override
    public void set_stop_flag() {
    }
}
