/*
 * Four optional int tables; MacroblockDecoder.setParameter replaces each null with a default.
 */
package codec2;

public final class CodingTables {

    public int[] tableA;
    public int[] tableB;
    public int[] tableC;
    public int[] tableD;
}
