package codec2;

/**
 * An MPEG-4 Part 2 visual object header.
 */
public final class VisualObject {
    public int visualObjectType;
}
