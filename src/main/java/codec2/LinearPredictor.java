/*
 * Adapts the inherited Speex narrowband decoder to SpeechCodec.BitReader: each interface method
 * forwards straight to one inherited NbDecoder call and returns its result unchanged. The class
 * keeps no state of its own, so behaviour, exceptions and returned arrays all come from the
 * inherited decoder.
 */
package codec2;

import org.xiph.speex.NbDecoder;

import java.io.StreamCorruptedException;

/**
 * The Speex narrowband decoder (8 sub-modes, pitch, innovation and LSP quantisers, enhancer,
 * in-band requests): jspeex's NbDecoder.
 */
public final class LinearPredictor extends NbDecoder implements SpeechCodec.BitReader {

    /**
     * Runs only the inherited nbinit set-up; this class adds no fields for it to reset.
     */
    public void init() {
        nbinit();
    }

    @Override
    public int readFloats(final BitReader2 sourceStream, final float[] out) throws StreamCorruptedException {
        return decode(sourceStream, out);
    }

    @Override
    public void fillSamples(final float[] out, final int offset) {
        decodeStereo(out, offset);
    }

    @Override
    public void setMuted(final boolean muted) {
        setPerceptualEnhancement(muted);
    }

    @Override
    public int getChannelCount() {
        return getFrameSize();
    }

    @Override
    public boolean isEnded() {
        return getDtx();
    }

    @Override
    public float[] getLeftSamples() {
        return getPiGain();
    }

    @Override
    public float[] getRightSamples() {
        return getExc();
    }

    @Override
    public float[] getCenterSamples() {
        return getInnov();
    }
}
