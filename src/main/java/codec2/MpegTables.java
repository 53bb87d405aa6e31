/*
 * Static code lists and small arithmetic helpers for the decoder. CodeTables2 turns the lists into
 * lookup trees, and PictureDecoder uses the helpers. The helpers read bit fields of a picture-type
 * word, map a 3-bit code to paired sizes, adjust and clamp the quantizer, dequantize levels and
 * take a median of three. All state is static.
 */
package codec2;

public final class MpegTables {
  /**
   * Aliases the Tables2 array itself, so writes through either name are seen by both.
   */
  public static final byte[] defaultBytes = Tables2.ZIGZAG_8X8;
  /**
   * Also an alias, not a copy.
   */
  public static final int[][] quantMatrices = Tables2.BLOCK_OFFSETS;
  /**
   * Indexed by adjustQuant's deltaIndex: index 0 adds -1, 1 adds -2, 2 adds +1 and 3 adds +2.
   */
  private static int[] dquantDeltas = new int[]{-1, -2, 1, 2};

  /**
   * The sixteen 4-element arrays spell every 4-bit pattern, most significant bit first, and are
   * shared by the cbpCodes entries.
   */
  private static final int[] bits0000 = new int[]{0, 0, 0, 0};
  private static final int[] bits0001 = new int[]{0, 0, 0, 1};
  private static final int[] bits0010 = new int[]{0, 0, 1, 0};
  private static final int[] bits0011 = new int[]{0, 0, 1, 1};
  private static final int[] bits0100 = new int[]{0, 1, 0, 0};
  private static final int[] bits0101 = new int[]{0, 1, 0, 1};
  private static final int[] bits0110 = new int[]{0, 1, 1, 0};
  private static final int[] bits0111 = new int[]{0, 1, 1, 1};
  private static final int[] bits1000 = new int[]{1, 0, 0, 0};
  private static final int[] bits1001 = new int[]{1, 0, 0, 1};
  private static final int[] bits1010 = new int[]{1, 0, 1, 0};
  private static final int[] bits1011 = new int[]{1, 0, 1, 1};
  private static final int[] bits1100 = new int[]{1, 1, 0, 0};
  private static final int[] bits1101 = new int[]{1, 1, 0, 1};
  private static final int[] bits1110 = new int[]{1, 1, 1, 0};
  private static final int[] bits1111 = new int[]{1, 1, 1, 1};
  /**
   * Sixteen entries, one for each pattern, each paired with its bitwise complement, e.g. 0001 with
   * 1110 under code "00101"; pattern 1111 has the shortest code "11".
   */
  public static final Code[] cbpCodes = new Code[]{new PatternCode(bits0000, bits1111, "0011"), new PatternCode(bits0001, bits1110, "00101"), new PatternCode(bits0010, bits1101, "00100"), new PatternCode(bits0011, bits1100, "1001"), new PatternCode(bits0100, bits1011, "00011"), new PatternCode(bits0101, bits1010, "0111"), new PatternCode(bits0110, bits1001, "000010"), new PatternCode(bits0111, bits1000, "1011"), new PatternCode(bits1000, bits0111, "00010"), new PatternCode(bits1001, bits0110, "000011"), new PatternCode(bits1010, bits0101, "0101"), new PatternCode(bits1011, bits0100, "1010"), new PatternCode(bits1100, bits0011, "0100"), new PatternCode(bits1101, bits0010, "1000"), new PatternCode(bits1110, bits0001, "0110"), new PatternCode(bits1111, bits0000, "11")};
  /**
   * Sixty-four values from -16 to 15.5 in steps of 0.5. The value 0 has the one-bit code "1". Each
   * value v from 0.5 to 15.5 has a code that differs from that of -v only in its last bit, e.g.
   * 0.5 is "010" and -0.5 is "011". -16 has no positive partner.
   */
  public static final Code[] mvdCodes = new Code[]{new HalfStepCode(-16.0D, "0000000000101"), new HalfStepCode(-15.5D, "0000000000111"), new HalfStepCode(-15.0D, "000000000101"), new HalfStepCode(-14.5D, "000000000111"), new HalfStepCode(-14.0D, "000000001001"), new HalfStepCode(-13.5D, "000000001011"), new HalfStepCode(-13.0D, "000000001101"), new HalfStepCode(-12.5D, "000000001111"), new HalfStepCode(-12.0D, "00000001001"), new HalfStepCode(-11.5D, "00000001011"), new HalfStepCode(-11.0D, "00000001101"), new HalfStepCode(-10.5D, "00000001111"), new HalfStepCode(-10.0D, "00000010001"), new HalfStepCode(-9.5D, "00000010011"), new HalfStepCode(-9.0D, "00000010101"), new HalfStepCode(-8.5D, "00000010111"), new HalfStepCode(-8.0D, "00000011001"), new HalfStepCode(-7.5D, "00000011011"), new HalfStepCode(-7.0D, "00000011101"), new HalfStepCode(-6.5D, "00000011111"), new HalfStepCode(-6.0D, "00000100001"), new HalfStepCode(-5.5D, "00000100011"), new HalfStepCode(-5.0D, "0000010011"), new HalfStepCode(-4.5D, "0000010101"), new HalfStepCode(-4.0D, "0000010111"), new HalfStepCode(-3.5D, "00000111"), new HalfStepCode(-3.0D, "00001001"), new HalfStepCode(-2.5D, "00001011"), new HalfStepCode(-2.0D, "0000111"), new HalfStepCode(-1.5D, "00011"), new HalfStepCode(-1.0D, "0011"), new HalfStepCode(-0.5D, "011"), new HalfStepCode(0.0D, "1"), new HalfStepCode(0.5D, "010"), new HalfStepCode(1.0D, "0010"), new HalfStepCode(1.5D, "00010"), new HalfStepCode(2.0D, "0000110"), new HalfStepCode(2.5D, "00001010"), new HalfStepCode(3.0D, "00001000"), new HalfStepCode(3.5D, "00000110"), new HalfStepCode(4.0D, "0000010110"), new HalfStepCode(4.5D, "0000010100"), new HalfStepCode(5.0D, "0000010010"), new HalfStepCode(5.5D, "00000100010"), new HalfStepCode(6.0D, "00000100000"), new HalfStepCode(6.5D, "00000011110"), new HalfStepCode(7.0D, "00000011100"), new HalfStepCode(7.5D, "00000011010"), new HalfStepCode(8.0D, "00000011000"), new HalfStepCode(8.5D, "00000010110"), new HalfStepCode(9.0D, "00000010100"), new HalfStepCode(9.5D, "00000010010"), new HalfStepCode(10.0D, "00000010000"), new HalfStepCode(10.5D, "00000001110"), new HalfStepCode(11.0D, "00000001100"), new HalfStepCode(11.5D, "00000001010"), new HalfStepCode(12.0D, "00000001000"), new HalfStepCode(12.5D, "000000001110"), new HalfStepCode(13.0D, "000000001100"), new HalfStepCode(13.5D, "000000001010"), new HalfStepCode(14.0D, "000000001000"), new HalfStepCode(14.5D, "000000000110"), new HalfStepCode(15.0D, "000000000100"), new HalfStepCode(15.5D, "0000000000110")};
  /**
   * Uses -1 for last, run and level, so it is never equal to a table triple, whose last flag is 0
   * or 1; it is also the final element of coeffCodes.
   */
  public static final CoeffCode endOfBlock = new CoeffCode(-1, -1, -1, "0000011");
  /**
   * 102 run and level entries followed by endOfBlock, 103 in all. Entries with last 0 cover runs 0
   * to 26, and those with last 1 cover runs 0 to 40. The trailing 's' marks the sign bit that
   * CodeTables2 replaces with 0 or 1.
   */
  public static final CoeffCode[] coeffCodes = new CoeffCode[]{new CoeffCode(0, 0, 1, "10s"), new CoeffCode(0, 0, 2, "1111s"), new CoeffCode(0, 0, 3, "010101s"), new CoeffCode(0, 0, 4, "0010111s"), new CoeffCode(0, 0, 5, "00011111s"), new CoeffCode(0, 0, 6, "000100101s"), new CoeffCode(0, 0, 7, "000100100s"), new CoeffCode(0, 0, 8, "0000100001s"), new CoeffCode(0, 0, 9, "0000100000s"), new CoeffCode(0, 0, 10, "00000000111s"), new CoeffCode(0, 0, 11, "00000000110s"), new CoeffCode(0, 0, 12, "00000100000s"), new CoeffCode(0, 1, 1, "110s"), new CoeffCode(0, 1, 2, "010100s"), new CoeffCode(0, 1, 3, "00011110s"), new CoeffCode(0, 1, 4, "0000001111s"), new CoeffCode(0, 1, 5, "00000100001s"), new CoeffCode(0, 1, 6, "000001010000s"), new CoeffCode(0, 2, 1, "1110s"), new CoeffCode(0, 2, 2, "00011101s"), new CoeffCode(0, 2, 3, "0000001110s"), new CoeffCode(0, 2, 4, "000001010001s"), new CoeffCode(0, 3, 1, "01101s"), new CoeffCode(0, 3, 2, "000100011s"), new CoeffCode(0, 3, 3, "0000001101s"), new CoeffCode(0, 4, 1, "01100s"), new CoeffCode(0, 4, 2, "000100010s"), new CoeffCode(0, 4, 3, "000001010010s"), new CoeffCode(0, 5, 1, "01011s"), new CoeffCode(0, 5, 2, "0000001100s"), new CoeffCode(0, 5, 3, "000001010011s"), new CoeffCode(0, 6, 1, "010011s"), new CoeffCode(0, 6, 2, "0000001011s"), new CoeffCode(0, 6, 3, "000001010100s"), new CoeffCode(0, 7, 1, "010010s"), new CoeffCode(0, 7, 2, "0000001010s"), new CoeffCode(0, 8, 1, "010001s"), new CoeffCode(0, 8, 2, "0000001001s"), new CoeffCode(0, 9, 1, "010000s"), new CoeffCode(0, 9, 2, "0000001000s"), new CoeffCode(0, 10, 1, "0010110s"), new CoeffCode(0, 10, 2, "000001010101s"), new CoeffCode(0, 11, 1, "0010101s"), new CoeffCode(0, 12, 1, "0010100s"), new CoeffCode(0, 13, 1, "00011100s"), new CoeffCode(0, 14, 1, "00011011s"), new CoeffCode(0, 15, 1, "000100001s"), new CoeffCode(0, 16, 1, "000100000s"), new CoeffCode(0, 17, 1, "000011111s"), new CoeffCode(0, 18, 1, "000011110s"), new CoeffCode(0, 19, 1, "000011101s"), new CoeffCode(0, 20, 1, "000011100s"), new CoeffCode(0, 21, 1, "000011011s"), new CoeffCode(0, 22, 1, "000011010s"), new CoeffCode(0, 23, 1, "00000100010s"), new CoeffCode(0, 24, 1, "00000100011s"), new CoeffCode(0, 25, 1, "000001010110s"), new CoeffCode(0, 26, 1, "000001010111s"), new CoeffCode(1, 0, 1, "0111s"), new CoeffCode(1, 0, 2, "000011001s"), new CoeffCode(1, 0, 3, "00000000101s"), new CoeffCode(1, 1, 1, "001111s"), new CoeffCode(1, 1, 2, "00000000100s"), new CoeffCode(1, 2, 1, "001110s"), new CoeffCode(1, 3, 1, "001101s"), new CoeffCode(1, 4, 1, "001100s"), new CoeffCode(1, 5, 1, "0010011s"), new CoeffCode(1, 6, 1, "0010010s"), new CoeffCode(1, 7, 1, "0010001s"), new CoeffCode(1, 8, 1, "0010000s"), new CoeffCode(1, 9, 1, "00011010s"), new CoeffCode(1, 10, 1, "00011001s"), new CoeffCode(1, 11, 1, "00011000s"), new CoeffCode(1, 12, 1, "00010111s"), new CoeffCode(1, 13, 1, "00010110s"), new CoeffCode(1, 14, 1, "00010101s"), new CoeffCode(1, 15, 1, "00010100s"), new CoeffCode(1, 16, 1, "00010011s"), new CoeffCode(1, 17, 1, "000011000s"), new CoeffCode(1, 18, 1, "000010111s"), new CoeffCode(1, 19, 1, "000010110s"), new CoeffCode(1, 20, 1, "000010101s"), new CoeffCode(1, 21, 1, "000010100s"), new CoeffCode(1, 22, 1, "000010011s"), new CoeffCode(1, 23, 1, "000010010s"), new CoeffCode(1, 24, 1, "000010001s"), new CoeffCode(1, 25, 1, "0000000111s"), new CoeffCode(1, 26, 1, "0000000110s"), new CoeffCode(1, 27, 1, "0000000101s"), new CoeffCode(1, 28, 1, "0000000100s"), new CoeffCode(1, 29, 1, "00000100100s"), new CoeffCode(1, 30, 1, "00000100101s"), new CoeffCode(1, 31, 1, "00000100110s"), new CoeffCode(1, 32, 1, "00000100111s"), new CoeffCode(1, 33, 1, "000001011000s"), new CoeffCode(1, 34, 1, "000001011001s"), new CoeffCode(1, 35, 1, "000001011010s"), new CoeffCode(1, 36, 1, "000001011011s"), new CoeffCode(1, 37, 1, "000001011100s"), new CoeffCode(1, 38, 1, "000001011101s"), new CoeffCode(1, 39, 1, "000001011110s"), new CoeffCode(1, 40, 1, "000001011111s"), endOfBlock};
  /**
   * Two-flag arrays, shared as the signBits of the macroblock type entries.
   */
  private static final int[] motionPair00 = new int[]{0, 0};
  private static final int[] motionPair01 = new int[]{0, 1};
  private static final int[] motionPair10 = new int[]{1, 0};
  private static final int[] motionPair11 = new int[]{1, 1};
  /**
   * Run -1 with an empty flag array; shared as the last entry of both type lists.
   */
  public static final RunLevelCode2 escapeMv = new RunLevelCode2(-1, new int[0], "000000001");
  /**
   * Nine entries: run 3 and run 4, each with all four flag pairs, plus the escape code.
   */
  public static final Code[] mbTypeCodesP = new Code[]{new RunLevelCode2(3, motionPair00, "1"), new RunLevelCode2(3, motionPair01, "001"), new RunLevelCode2(3, motionPair10, "010"), new RunLevelCode2(3, motionPair11, "011"), new RunLevelCode2(4, motionPair00, "0001"), new RunLevelCode2(4, motionPair01, "000001"), new RunLevelCode2(4, motionPair10, "000010"), new RunLevelCode2(4, motionPair11, "000011"), escapeMv};
  /**
   * Twenty-one entries: runs 0 to 4, each with all four flag pairs, plus the escape code.
   */
  public static final Code[] mbTypeCodesB = new Code[]{new RunLevelCode2(0, motionPair00, "1"), new RunLevelCode2(0, motionPair01, "0011"), new RunLevelCode2(0, motionPair10, "0010"), new RunLevelCode2(0, motionPair11, "000101"), new RunLevelCode2(1, motionPair00, "011"), new RunLevelCode2(1, motionPair01, "0000111"), new RunLevelCode2(1, motionPair10, "0000110"), new RunLevelCode2(1, motionPair11, "000000101"), new RunLevelCode2(2, motionPair00, "010"), new RunLevelCode2(2, motionPair01, "0000101"), new RunLevelCode2(2, motionPair10, "0000100"), new RunLevelCode2(2, motionPair11, "00000101"), new RunLevelCode2(3, motionPair00, "00011"), new RunLevelCode2(3, motionPair01, "00000100"), new RunLevelCode2(3, motionPair10, "00000011"), new RunLevelCode2(3, motionPair11, "0000011"), new RunLevelCode2(4, motionPair00, "000100"), new RunLevelCode2(4, motionPair01, "000000100"), new RunLevelCode2(4, motionPair10, "000000011"), new RunLevelCode2(4, motionPair11, "000000010"), escapeMv};

  /**
   * Bit 0 forces 2; otherwise bit 4 decides, so 0x10 gives 1, 0x11 gives 2 and 0 gives 0.
   * PictureDecoder.decode handles 0 and 1 and throws on 2.
   */
  public static int getPictureStructure(final int value) {
    return MpegTables.hasFlag1(value) ? 2 : value >> 4 & 1;
  }

  public static int getMaxFrameSize(final int value) {
    // The key is bits 5 to 7, e.g. 0x60 gives (0x60 >> 5) & 7 = 3, which returns 352; keys 0 and 6
    // return -1.
    switch(value >> 5 & 7) {
    case 1: return 128;
    case 2: return 176;
    case 3: return 352;
    case 4: return 704;
    case 5: return 1408;
    case 7: return 320;
    default: return -1;
    }
  }

  public static int getMaxBitrateBytes(final int value) {
    // Uses the same 3-bit key as getMaxFrameSize, so key 3 gives 288 here and 352 there; keys 0
    // and 6 again return -1.
    switch(value >> 5 & 7) {
    case 1: return 96;
    case 2: return 144;
    case 3: return 288;
    case 4: return 576;
    case 5: return 1152;
    case 7: return 240;
    default: return -1;
    }
  }

  public static int roundUpTo16(final int value) {
    // Addition binds tighter than the shift, so this is ((value >> 4) + 1) << 4, e.g. 100 gives (6
    // + 1) << 4 = 112, while 112 is returned unchanged.
    return (value & 15) == 0 ? value : (value >> 4) + 1 << 4;
  }

  /**
   * A negative deltaIndex leaves quant unchanged, and an index above 3 falls outside dquantDeltas
   * and throws.
   */
  public static int adjustQuant(int quant, final int deltaIndex) {
    if(deltaIndex < 0) {
      return quant;
    } else if((quant += dquantDeltas[deltaIndex]) <= 0) {
      return 1;
    } else {
      return quant > 31 ? 31 : quant;
    }
  }

  public static int dcScale(final int value) {
    // Multiplies by 8 through the shift, e.g. 16 gives 128; only 255 is special and maps to 1024.
    return value == 255 ? 1024 : value << 3;
  }

  public static int dequantize(final int level, final int quant) {
    if(level == 0) {
      return 0;
    } else {
      // Works on the magnitude and puts the sign back at the end, so positive and negative levels
      // scale alike.
      int result = level < 0 ? -level : level;
      // Example: level -3 with quant 4 gives 4 * 7 = 28, minus 1 because quant is even, so 27,
      // returned as -27; level 2 with quant 5 gives 25 with nothing subtracted.
      result = quant * (2 * result + 1) - ((quant & 1) == 0?1:0);
      return level > 0 ? result : -result;
    }
  }

  /**
   * Tests bit 3; PictureDecoder passes its result on the picture-type word to inter decoding.
   */
  public static boolean hasFlag8(final int value) {
    return (value & 8) != 0;
  }

  public static boolean hasFlag4(final int value) {
    return (value & 4) != 0;
  }

  /**
   * Tests bit 0, the bit that makes getPictureStructure return 2.
   */
  public static boolean hasFlag1(final int value) {
    return (value & 1) != 0;
  }

  // Returns the median of the three values
  public static int clampValue(final int first, final int second, final int third) {
    // Example (5, 1, 3): 5 < 1 fails, 1 < 3 holds and 5 < 3 fails, so third, 3, is returned.
    return first < second?(first < third?(second < third?(second):(third)):first):(second < third?(first < third?(first):(third)):second);
  }
}
