package codec2;

/**
 * An MPEG-4 Part 2 header whose fields the decoder does not keep.
 */
public final class VisualObjectSequence {
}
