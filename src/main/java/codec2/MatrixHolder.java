/*
 * Wraps one mutable two-dimensional int array in a public field.
 */
package codec2;

public final class MatrixHolder {

    public int[][] matrix;
}
