package codec2;

import java.io.StreamCorruptedException;

/**
 * Roles of the Speex decoders.
 */
public final class SpeechCodec {

    private SpeechCodec() {
    }

    /** A Speex frame decoder: the narrowband core, or a sub-band layer over an inner decoder. */
    public interface BitReader {
        /** Decodes one frame into out (a null reader conceals a lost frame); non-zero ends the packet. */
        public int readFloats(BitReader2 sourceStream, float[] out) throws StreamCorruptedException;

        /** Spreads a decoded mono frame of offset samples in place into interleaved stereo. */
        public void fillSamples(float[] out, int offset);

        /** Turns the perceptual enhancement on or off. */
        public void setMuted(boolean muted);

        /** The samples of one decoded frame. */
        public int getChannelCount();

        /** Whether the last frame was a silence (DTX) frame. */
        public boolean isEnded();

        /** The filter response at half the sampling rate, one value per subframe. */
        public float[] getLeftSamples();

        /** The excitation of the last frame. */
        public float[] getRightSamples();

        /** The innovation of the last frame. */
        public float[] getCenterSamples();
    }
}
