/*
 * Final class with no fields or methods, so it holds no constants.
 */
package codec2;

public final class CodecConstants {
}
