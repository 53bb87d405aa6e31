/*
 * Carries the coding type; CodeTables maps 1, 2 and 3 to trees, and other values throw.
 */
package codec2;

public final class PictureHeader {
    
    public int codingType;
}
