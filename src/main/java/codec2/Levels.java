/*
 * floorLevel is computed once at class load as three below minLevel, so later changes to minLevel
 * leave it unchanged.
 */
package codec2;

public final class Levels {
    public static int minLevel = -200;
    public static int floorLevel = minLevel - 3;
}
