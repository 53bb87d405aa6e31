package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public final class BaseMath {

    private BaseMath() {
    }

}
