package codec2;

import org.xiph.speex.Lsp;

/**
 * Keeps Speex line spectral pairs ordered and apart: jspeex's Lsp.enforce_margin.
 */
public final class Normalizer {

    private Normalizer() {
    }

    public static void stabilize(final float[] lsp, final int order, final float margin) {
        Lsp.enforce_margin(lsp, order, margin);
    }
}
