package codec2;

/**
 * Constant tables shared across codecs.
 */
public final class TableConstants {

    private TableConstants() {
    }

}
