/*
 * Holds four lengths and four sizes, a codebook from ArrayOps.createTable, twenty weights and a
 * running total.
 */
package codec2;

public final class Histogram {

    public final int[] lengths = new int[4];
    public final int[] sizes = new int[4];

    public final short[][] codebook = ArrayOps.createTable();

    public final short[] weights = new short[20];

    public int total = 0;
}
