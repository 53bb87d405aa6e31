/*
 * Holds static lookup tables and a few stateless helpers. Most tables pair a value with a
 * bit-pattern string of '0' and '1' characters, built from the Code, LongCode, EscapeCode,
 * MediumCode, ShortCode, SequenceFlags and RunLevel types; the rest are plain int and byte arrays.
 * The helpers read fields of SliceState, PictureState and BlockState to derive sizes, bit counts
 * and a context number. fillScale, clearState and copyState write into the array the caller passes
 * and return that same array. Every table is a public static final array, so its elements stay
 * writable by any caller.
 */
package codec2;

public final class CodecTables {
	/**
	 * Has 64 entries, the same count as blockUnits, so one index can address both; values range
	 * from 8 to 83.
	 */
	public static final int[] blockSizes = {
	    8, 16, 16, 19, 16, 19, 22, 22,
	    22, 22, 22, 22, 26, 24, 26,
	    27, 27, 27, 26, 26, 26, 26,
	    27, 27, 27, 29, 29, 29,
	    34, 34, 34, 29, 29, 29,
	    27, 27, 29, 29, 32, 32,
	    34, 34, 37, 38, 37, 35,
	    35, 34, 35, 38, 38, 40,
	    40, 40, 48, 48, 46, 46,
	    56, 56, 58, 69, 69, 83
	};
	
	/**
	 * Has 64 entries and every one is 16; horizontalBlocks and verticalBlocks divide by their own
	 * literal 16 rather than reading this array.
	 */
	public static final int[] blockUnits = {
	    16, 16, 16, 16, 16, 16, 16,
	    16, 16, 16, 16, 16, 16, 16,
	    16, 16, 16, 16, 16, 16, 16,
	    16, 16, 16, 16, 16, 16, 16,
	    16, 16, 16, 16, 16, 16, 16,
	    16, 16, 16, 16, 16, 16, 16,
	    16, 16, 16, 16, 16, 16, 16,
	    16, 16, 16, 16, 16, 16, 16,
	    16, 16, 16, 16, 16, 16, 16,
	    16
	};
	
	/**
	 * Refers to the same array as Tables2.ZIGZAG_8X8, so a write through either name shows up in
	 * both.
	 */
	public static final byte[] zigzagOrder = Tables2.ZIGZAG_8X8;
	
	/**
	 * Is a permutation of 0 to 63, so walking it visits each position of a 64-entry block exactly
	 * once; its first four values, 0, 8, 16 and 24, step by 8.
	 */
	public static final byte[] zigzagScan = {
	    0, 8,  16, 24, 1,  9,  2,  10,
	    17, 25, 32, 40, 48, 56, 57, 49,
	    41, 33, 26, 18, 3,  11, 4,  12, 
	    19, 27, 34, 42, 50, 58, 35, 43,
	    51, 59, 20, 28, 5,  13, 6,  14, 
	    21, 29, 36, 44, 52, 60, 37, 45,
	    53, 61, 22, 30, 7,  15, 23, 31, 
	    38, 46, 54, 62, 39, 47, 55, 63
	};
	
	/**
	 * Twelve zero ints; a write into this array would change it for every reader, since all of
	 * them share it through this static field.
	 */
	public static final int[] zeroBuffer = {
	    0,0,0,0,
	    0,0,0,0,
	    0,0,0,0
	};
	
	/**
	 * Has 32 rows. The first column is always twice the row index, while the second grows by 1 up
	 * to row 8, by 2 up to row 16, by 4 up to row 24 and by 8 after that, e.g. row 20 is {40, 40}
	 * and row 31 is {62, 112}.
	 */
	public static final int[][] pairTable = {
	    {0,0},{2,1},{4,2},{6,3},
	    {8,4},{10,5},{12,6},{14,7},
	    {16,8},{18,10},{20,12},{22,14},
	    {24,16},{26,18},{28,20},{30,22},
	    {32,24},{34,28},{36,32},{38,36},
	    {40,40},{42,44},{44,48},{46,52},
	    {48,56},{50,64},{52,72},{54,80},
	    {56,88},{58,96},{60,104},{62,112}
	};
	
	/**
	 * Must stay declared above runCodes: static fields are set in source order, and runCodes
	 * stores this very object as its last element.
	 */
	public static final Code endOfBlockCode = 
	    new Code("00000001000");
	/**
	 * Has 34 entries: LongCode values 1 to 33 in order, so index i holds value i+1, followed by
	 * endOfBlockCode. Pattern length never shrinks as the value rises, from the single character
	 * "1" for value 1 up to 11 characters.
	 */
	public static final Code[] runCodes = {
	    new LongCode(1,"1"),new LongCode(2,"011"),
	    new LongCode(3,"010"),new LongCode(4,"0011"),
	    new LongCode(5,"0010"),new LongCode(6,"00011"),
	    new LongCode(7,"00010"),new LongCode(8,"0000111"),
	    new LongCode(9,"0000110"),new LongCode(10,"00001011"),
	    new LongCode(11,"00001010"),new LongCode(12,"00001001"),
	    new LongCode(13,"00001000"),new LongCode(14,"00000111"),
	    new LongCode(15,"00000110"),new LongCode(16,"0000010111"),
	    new LongCode(17,"0000010110"),new LongCode(18,"0000010101"),
	    new LongCode(19,"0000010100"),new LongCode(20,"0000010011"),
	    new LongCode(21,"0000010010"),new LongCode(22,"00000100011"),
	    new LongCode(23,"00000100010"),new LongCode(24,"00000100001"),
	    new LongCode(25,"00000100000"),new LongCode(26,"00000011111"),
	    new LongCode(27,"00000011110"),new LongCode(28,"00000011101"),
	    new LongCode(29,"00000011100"),new LongCode(30,"00000011011"),
	    new LongCode(31,"00000011010"),new LongCode(32,"00000011001"),
	    new LongCode(33,"00000011000"),
	    endOfBlockCode
	};
	
	/**
	 * Each SequenceFlags entry takes seven ints and then its pattern. Across codesA to codesH, any
	 * entry whose fifth int is 1 has 0 as its second, third, fourth, sixth and seventh ints; both
	 * entries here are of that kind and differ only in the first int and the pattern.
	 */
	public static final Code[] codesA = {
	    new SequenceFlags(0,0,0,0,1,0,0,"1"),
	    new SequenceFlags(1,0,0,0,1,0,0,"01")
	};
	
	/**
	 * Seven entries with patterns from one to six characters long.
	 */
	public static final Code[] codesB = {
	    new SequenceFlags(0,1,0,1,0,0,0,"1"),
	    new SequenceFlags(0,0,0,1,0,0,0,"01"),
	    new SequenceFlags(0,1,0,0,0,0,0,"001"),
	    new SequenceFlags(0,0,0,0,1,0,0,"00011"),
	    new SequenceFlags(1,1,0,1,0,0,0,"00010"),
	    new SequenceFlags(1,0,0,1,0,0,0,"00001"),
	    new SequenceFlags(1,0,0,0,1,0,0,"000001")
	};
	
	/**
	 * Its first six entries repeat, int for int and pattern for pattern, the first six of codesG,
	 * as separate objects.
	 */
	public static final Code[] codesC = {
	    new SequenceFlags(0,1,1,0,0,0,0,"10"),
	    new SequenceFlags(0,1,1,1,0,0,0,"11"),
	    new SequenceFlags(0,0,1,0,0,0,0,"010"),
	    new SequenceFlags(0,0,1,1,0,0,0,"011"),
	    new SequenceFlags(0,1,0,0,0,0,0,"0010"),
	    new SequenceFlags(0,1,0,1,0,0,0,"0011"),
	    new SequenceFlags(0,0,0,0,1,0,0,"00011"),
	    new SequenceFlags(1,1,1,1,0,0,0,"00010"),
	    new SequenceFlags(1,1,0,1,0,0,0,"000011"),
	    new SequenceFlags(1,0,1,1,0,0,0,"000010"),
	    new SequenceFlags(1,0,0,0,1,0,0,"000001")
	};
	
	/**
	 * Five entries; three set the seventh int to 4, a value that among codesA to codesH appears
	 * only here, in codesF and in codesG.
	 */
	public static final Code[] codesD = {
	    new SequenceFlags(0,0,0,1,0,0,4,"1"),
	    new SequenceFlags(1,0,0,1,0,0,4,"01"), 
	    new SequenceFlags(0,0,0,0,1,0,0,"0011"),
	    new SequenceFlags(1,0,0,0,1,0,0,"0010"), 
	    new SequenceFlags(0,0,0,0,0,0,4,"0001")
	};
	
	/**
	 * Sixteen entries; among codesA to codesH only this table and codesG ever set the sixth int to
	 * 1.
	 */
	public static final Code[] codesF = {
	    new SequenceFlags(0,1,0,1,0,0,0,"10"),
	    new SequenceFlags(0,1,0,1,0,1,0,"011"),
	    new SequenceFlags(0,0,0,1,0,0,0,"0000100"),
	    new SequenceFlags(0,0,0,1,0,1,1,"000111"),
	    new SequenceFlags(0,1,0,0,0,0,0,"0010"),
	    new SequenceFlags(0,0,0,0,1,0,0,"0000111"),
	    new SequenceFlags(0,1,0,0,0,1,1,"0011"),
	    new SequenceFlags(1,1,0,1,0,0,0,"010"),
	    new SequenceFlags(1,0,0,1,0,0,0,"000100"),
	    new SequenceFlags(1,0,0,0,1,0,0,"0000110"),
	    new SequenceFlags(1,1,0,1,0,1,1,"11"),
	    new SequenceFlags(1,0,0,1,0,1,1,"000101"),
	    new SequenceFlags(0,0,0,0,0,1,1,"000110"),
	    new SequenceFlags(0,0,0,1,0,0,4,"0000101"),
	    new SequenceFlags(1,0,0,1,0,0,4,"0000010"),
	    new SequenceFlags(0,0,0,0,0,0,4,"0000001")
	};
	
	/**
	 * Twenty entries with patterns from two to nine characters long.
	 */
	public static final Code[] codesG = {
	    new SequenceFlags(0,1,1,0,0,0,0,"10"),
	    new SequenceFlags(0,1,1,1,0,0,0,"11"),
	    new SequenceFlags(0,0,1,0,0,0,0,"010"),
	    new SequenceFlags(0,0,1,1,0,0,0,"011"),
	    new SequenceFlags(0,1,0,0,0,0,0,"0010"),
	    new SequenceFlags(0,1,0,1,0,0,0,"0011"),
	    new SequenceFlags(0,0,1,0,0,1,1,"000110"),
	    new SequenceFlags(0,0,1,1,0,1,1,"000111"),
	    new SequenceFlags(0,1,0,0,0,1,1,"000100"),
	    new SequenceFlags(0,1,0,1,0,1,1,"000101"),
	    new SequenceFlags(0,0,0,0,1,0,0,"0000110"),
	    new SequenceFlags(1,1,1,1,0,0,0,"0000111"),
	    new SequenceFlags(1,1,0,1,0,0,0,"0000100"),
	    new SequenceFlags(1,0,1,1,0,0,0,"0000101"),
	    new SequenceFlags(1,0,0,0,1,0,0,"00000100"),
	    new SequenceFlags(1,1,0,1,0,1,1,"00000101"),
	    new SequenceFlags(1,0,1,1,0,1,1,"000001100"),
	    new SequenceFlags(0,0,0,0,0,0,4,"000001110"),
	    new SequenceFlags(1,0,0,1,0,0,4,"000001101"),
	    new SequenceFlags(0,0,0,1,0,0,4,"000001111")
	};
	
	/**
	 * Three entries; the last has all seven ints 0.
	 */
	public static final Code[] codesH = {
	    new SequenceFlags(0,0,0,1,0,0,0,"1"),
	    new SequenceFlags(1,0,0,1,0,0,0,"01"),
	    new SequenceFlags(0,0,0,0,0,0,0,"001")
	};
	
	/**
	 * Shares the VlcTables.CODED_BLOCK_PATTERN_CODES array rather than holding a copy, so writes through
	 * either name affect both.
	 */
	public static final Code[] codesI = 
	    VlcTables.CODED_BLOCK_PATTERN_CODES;
	
	/**
	 * Maps the values -16 to 16 in order, so index i holds value i-16. For each n from 1 to 16 the
	 * patterns of -n and +n differ only in the final character, 1 for -n and 0 for +n, e.g. -1 is
	 * "011" and 1 is "010".
	 */
	public static final Code[] signedCodes = {
	    new EscapeCode(-16,"00000011001"),
	    new EscapeCode(-15,"00000011011"),
	    new EscapeCode(-14,"00000011101"),
	    new EscapeCode(-13,"00000011111"),
	    new EscapeCode(-12,"00000100001"),
	    new EscapeCode(-11,"00000100011"),
	    new EscapeCode(-10,"0000010011"),
	    new EscapeCode(-9,"0000010101"),
	    new EscapeCode(-8,"0000010111"),
	    new EscapeCode(-7,"00000111"),
	    new EscapeCode(-6,"00001001"),
	    new EscapeCode(-5,"00001011"),
	    new EscapeCode(-4,"0000111"),
	    new EscapeCode(-3,"00011"),
	    new EscapeCode(-2,"0011"),
	    new EscapeCode(-1,"011"),
	    new EscapeCode(0,"1"),
	    new EscapeCode(1,"010"),
	    new EscapeCode(2,"0010"),
	    new EscapeCode(3,"00010"),
	    new EscapeCode(4,"0000110"),
	    new EscapeCode(5,"00001010"),
	    new EscapeCode(6,"00001000"),
	    new EscapeCode(7,"00000110"),
	    new EscapeCode(8,"0000010110"),
	    new EscapeCode(9,"0000010100"),
	    new EscapeCode(10,"0000010010"),
	    new EscapeCode(11,"00000100010"),
	    new EscapeCode(12,"00000100000"),
	    new EscapeCode(13,"00000011110"),
	    new EscapeCode(14,"00000011100"),
	    new EscapeCode(15,"00000011010"),
	    new EscapeCode(16,"00000011000")
	};
	
	/**
	 * Three entries in value order -1, 0, 1, so index i holds value i-1.
	 */
	public static final Code[] signCodes = {
	    new MediumCode(-1,"11"),new MediumCode(0,"0"),
	    new MediumCode(1,"10")
	};
	
	/**
	 * Values 0 to 11 at matching indices. From value 5 up, a pattern is value-2 ones followed by a
	 * zero, e.g. 7 is "111110", except value 11, which is nine ones with no closing zero.
	 */
	public static final Code[] prefixCodesA = {
	    new ShortCode(0,"100"),new ShortCode(1,"00"),
	    new ShortCode(2,"01"),new ShortCode(3,"101"),
	    new ShortCode(4,"110"),new ShortCode(5,"1110"),
	    new ShortCode(6,"11110"),new ShortCode(7,"111110"),
	    new ShortCode(8,"1111110"),new ShortCode(9,"11111110"),
	    new ShortCode(10,"111111110"),
	    new ShortCode(11,"111111111")
	};
	
	/**
	 * Same values as prefixCodesA, but from value 3 up a pattern is value-1 ones followed by a
	 * zero, and value 11 is ten ones with no zero, so the longest pattern is one character longer
	 * than in prefixCodesA.
	 */
	public static final Code[] prefixCodesB = {
	    new ShortCode(0,"00"),new ShortCode(1,"01"),
	    new ShortCode(2,"10"),new ShortCode(3,"110"),
	    new ShortCode(4,"1110"),new ShortCode(5,"11110"),
	    new ShortCode(6,"111110"),new ShortCode(7,"1111110"),
	    new ShortCode(8,"11111110"),new ShortCode(9,"111111110"),
	    new ShortCode(10,"1111111110"),
	    new ShortCode(11,"1111111111")
	};
	
	/**
	 * All three escape entries carry -1 for both numbers, so only their patterns tell them apart;
	 * -1 lies outside the numbers used in pairCodesA and pairCodesB.
	 */
	public static final RunLevel escapeA =
	    new RunLevel(-1,-1,"10");
	public static final RunLevel escapeB =
	    new RunLevel(-1,-1,"0110");
	public static final RunLevel escapeC =
	    new RunLevel(-1,-1,"000001");
	
	/**
	 * Has 110 entries, each pattern being binary digits followed by a trailing s. No entry pairs 0
	 * with 1, and the second number reaches 40 only where the first is 0.
	 */
	public static final RunLevel[] pairCodesA = {
	    new RunLevel(1,1,"011s"),
	    new RunLevel(0,2,"0100s"),
	    new RunLevel(2,1,"0101s"),
	    new RunLevel(0,3,"00101s"),
	    new RunLevel(3,1,"00111s"),
	    new RunLevel(4,1,"00110s"),
	    new RunLevel(1,2,"000110s"),
	    new RunLevel(5,1,"000111s"),
	    new RunLevel(6,1,"000101s"),
	    new RunLevel(7,1,"000100s"),
	    new RunLevel(0,4,"0000110s"),
	    new RunLevel(2,2,"0000100s"),
	    new RunLevel(8,1,"0000111s"),
	    new RunLevel(9,1,"0000101s"),
	    new RunLevel(0,5,"00100110s"),
	    new RunLevel(0,6,"00100001s"),
	    new RunLevel(1,3,"00100101s"),
	    new RunLevel(3,2,"00100100s"),
	    new RunLevel(10,1,"00100111s"),
	    new RunLevel(11,1,"00100011s"),
	    new RunLevel(12,1,"00100010s"),
	    new RunLevel(13,1,"00100000s"),
	    new RunLevel(0,7,"0000001010s"),
	    new RunLevel(1,4,"0000001100s"),
	    new RunLevel(2,3,"0000001011s"),
	    new RunLevel(4,2,"0000001111s"),
	    new RunLevel(5,2,"0000001001s"),
	    new RunLevel(14,1,"0000001110s"),
	    new RunLevel(15,1,"0000001101s"),
	    new RunLevel(16,1,"0000001000s"),
	    new RunLevel(0,8,"000000011101s"),
	    new RunLevel(0,9,"000000011000s"),
	    new RunLevel(0,10,"000000010011s"),
	    new RunLevel(0,11,"000000010000s"),
	    new RunLevel(1,5,"000000011011s"),
	    new RunLevel(2,4,"000000010100s"),
	    new RunLevel(3,3,"000000011100s"),
	    new RunLevel(4,3,"000000010010s"),
	    new RunLevel(6,2,"000000011110s"),
	    new RunLevel(7,2,"000000010101s"),
	    new RunLevel(8,2,"000000010001s"),
	    new RunLevel(17,1,"000000011111s"),
	    new RunLevel(18,1,"000000011010s"),
	    new RunLevel(19,1,"000000011001s"),
	    new RunLevel(20,1,"000000010111s"),
	    new RunLevel(21,1,"000000010110s"),
	    new RunLevel(0,12,"0000000011010s"),
	    new RunLevel(0,13,"0000000011001s"),
	    new RunLevel(0,14,"0000000011000s"),
	    new RunLevel(0,15,"0000000010111s"),
	    new RunLevel(1,6,"0000000010110s"),
	    new RunLevel(1,7,"0000000010101s"),
	    new RunLevel(2,5,"0000000010100s"),
	    new RunLevel(3,4,"0000000010011s"),
	    new RunLevel(5,3,"0000000010010s"),
	    new RunLevel(9,2,"0000000010001s"),
	    new RunLevel(10,2,"0000000010000s"),
	    new RunLevel(22,1,"0000000011111s"),
	    new RunLevel(23,1,"0000000011110s"),
	    new RunLevel(24,1,"0000000011101s"),
	    new RunLevel(25,1,"0000000011100s"),
	    new RunLevel(26,1,"0000000011011s"),
	    new RunLevel(0,16,"00000000011111s"),
	    new RunLevel(0,17,"00000000011110s"),
	    new RunLevel(0,18,"00000000011101s"),
	    new RunLevel(0,19,"00000000011100s"),
	    new RunLevel(0,20,"00000000011011s"),
	    new RunLevel(0,21,"00000000011010s"),
	    new RunLevel(0,22,"00000000011001s"),
	    new RunLevel(0,23,"00000000011000s"),
	    new RunLevel(0,24,"00000000010111s"),
	    new RunLevel(0,25,"00000000010110s"),
	    new RunLevel(0,26,"00000000010101s"),
	    new RunLevel(0,27,"00000000010100s"),
	    new RunLevel(0,28,"00000000010011s"),
	    new RunLevel(0,29,"00000000010010s"),
	    new RunLevel(0,30,"00000000010001s"),
	    new RunLevel(0,31,"00000000010000s"),
	    new RunLevel(0,32,"000000000011000s"),
	    new RunLevel(0,33,"000000000010111s"),
	    new RunLevel(0,34,"000000000010110s"),
	    new RunLevel(0,35,"000000000010101s"),
	    new RunLevel(0,36,"000000000010100s"),
	    new RunLevel(0,37,"000000000010011s"),
	    new RunLevel(0,38,"000000000010010s"),
	    new RunLevel(0,39,"000000000010001s"),
	    new RunLevel(0,40,"000000000010000s"),
	    new RunLevel(1,8,"000000000011111s"),
	    new RunLevel(1,9,"000000000011110s"),
	    new RunLevel(1,10,"000000000011101s"),
	    new RunLevel(1,11,"000000000011100s"),
	    new RunLevel(1,12,"000000000011011s"),
	    new RunLevel(1,13,"000000000011010s"),
	    new RunLevel(1,14,"000000000011001s"),
	    new RunLevel(1,15,"0000000000010011s"),
	    new RunLevel(1,16,"0000000000010010s"),
	    new RunLevel(1,17,"0000000000010001s"),
	    new RunLevel(1,18,"0000000000010000s"),
	    new RunLevel(6,3,"0000000000010100s"),
	    new RunLevel(11,2,"0000000000011010s"),
	    new RunLevel(12,2,"0000000000011001s"),
	    new RunLevel(13,2,"0000000000011000s"),
	    new RunLevel(14,2,"0000000000010111s"),
	    new RunLevel(15,2,"0000000000010110s"),
	    new RunLevel(16,2,"0000000000010101s"),
	    new RunLevel(27,1,"0000000000011111s"),
	    new RunLevel(28,1,"0000000000011110s"),
	    new RunLevel(29,1,"0000000000011101s"),
	    new RunLevel(30,1,"0000000000011100s"),
	    new RunLevel(31,1,"0000000000011011s")
	};
	
	/**
	 * Has 111 entries: a leading (0, 1) entry, then the same number pairs in the same order as
	 * pairCodesA, so an index here is one higher than in pairCodesA. Patterns match pairCodesA's
	 * from (3, 3) to (21, 1) and from (1, 6) to the end, while others differ, e.g. (0, 12) is
	 * "11111010s" here against "0000000011010s" there.
	 */
	public static final RunLevel[] pairCodesB = {
	    new RunLevel(0,1,"10s"),
	    new RunLevel(1,1,"010s"),
	    new RunLevel(0,2,"110s"),
	    new RunLevel(2,1,"00101s"),
	    new RunLevel(0,3,"0111s"),
	    new RunLevel(3,1,"00111s"),
	    new RunLevel(4,1,"000110s"),
	    new RunLevel(1,2,"00110s"),
	    new RunLevel(5,1,"000111s"),
	    new RunLevel(6,1,"0000110s"),
	    new RunLevel(7,1,"0000100s"),
	    new RunLevel(0,4,"11100s"),
	    new RunLevel(2,2,"0000111s"),
	    new RunLevel(8,1,"0000101s"),
	    new RunLevel(9,1,"1111000s"),
	    new RunLevel(0,5,"11101s"),
	    new RunLevel(0,6,"000101s"),
	    new RunLevel(1,3,"1111001s"),
	    new RunLevel(3,2,"00100110s"),
	    new RunLevel(10,1,"1111010s"),
	    new RunLevel(11,1,"00100001s"),
	    new RunLevel(12,1,"00100101s"),
	    new RunLevel(13,1,"00100100s"),
	    new RunLevel(0,7,"000100s"),
	    new RunLevel(1,4,"00100111s"),
	    new RunLevel(2,3,"11111100s"),
	    new RunLevel(4,2,"11111101s"),
	    new RunLevel(5,2,"000000100s"),
	    new RunLevel(14,1,"000000101s"),
	    new RunLevel(15,1,"000000111s"),
	    new RunLevel(16,1,"0000001101s"),
	    new RunLevel(0,8,"1111011s"),
	    new RunLevel(0,9,"1111100s"),
	    new RunLevel(0,10,"00100011s"),
	    new RunLevel(0,11,"00100010s"),
	    new RunLevel(1,5,"00100000s"),
	    new RunLevel(2,4,"0000001100s"),
	    new RunLevel(3,3,"000000011100s"),
	    new RunLevel(4,3,"000000010010s"),
	    new RunLevel(6,2,"000000011110s"),
	    new RunLevel(7,2,"000000010101s"),
	    new RunLevel(8,2,"000000010001s"),
	    new RunLevel(17,1,"000000011111s"),
	    new RunLevel(18,1,"000000011010s"),
	    new RunLevel(19,1,"000000011001s"),
	    new RunLevel(20,1,"000000010111s"),
	    new RunLevel(21,1,"000000010110s"),
	    new RunLevel(0,12,"11111010s"),
	    new RunLevel(0,13,"11111011s"),
	    new RunLevel(0,14,"11111110s"),
	    new RunLevel(0,15,"11111111s"),
	    new RunLevel(1,6,"0000000010110s"),
	    new RunLevel(1,7,"0000000010101s"),
	    new RunLevel(2,5,"0000000010100s"),
	    new RunLevel(3,4,"0000000010011s"),
	    new RunLevel(5,3,"0000000010010s"),
	    new RunLevel(9,2,"0000000010001s"),
	    new RunLevel(10,2,"0000000010000s"),
	    new RunLevel(22,1,"0000000011111s"),
	    new RunLevel(23,1,"0000000011110s"),
	    new RunLevel(24,1,"0000000011101s"),
	    new RunLevel(25,1,"0000000011100s"),
	    new RunLevel(26,1,"0000000011011s"),
	    new RunLevel(0,16,"00000000011111s"),
	    new RunLevel(0,17,"00000000011110s"),
	    new RunLevel(0,18,"00000000011101s"),
	    new RunLevel(0,19,"00000000011100s"),
	    new RunLevel(0,20,"00000000011011s"),
	    new RunLevel(0,21,"00000000011010s"),
	    new RunLevel(0,22,"00000000011001s"),
	    new RunLevel(0,23,"00000000011000s"),
	    new RunLevel(0,24,"00000000010111s"),
	    new RunLevel(0,25,"00000000010110s"),
	    new RunLevel(0,26,"00000000010101s"),
	    new RunLevel(0,27,"00000000010100s"),
	    new RunLevel(0,28,"00000000010011s"),
	    new RunLevel(0,29,"00000000010010s"),
	    new RunLevel(0,30,"00000000010001s"),
	    new RunLevel(0,31,"00000000010000s"),
	    new RunLevel(0,32,"000000000011000s"),
	    new RunLevel(0,33,"000000000010111s"),
	    new RunLevel(0,34,"000000000010110s"),
	    new RunLevel(0,35,"000000000010101s"),
	    new RunLevel(0,36,"000000000010100s"),
	    new RunLevel(0,37,"000000000010011s"),
	    new RunLevel(0,38,"000000000010010s"),
	    new RunLevel(0,39,"000000000010001s"),
	    new RunLevel(0,40,"000000000010000s"),
	    new RunLevel(1,8,"000000000011111s"),
	    new RunLevel(1,9,"000000000011110s"),
	    new RunLevel(1,10,"000000000011101s"),
	    new RunLevel(1,11,"000000000011100s"),
	    new RunLevel(1,12,"000000000011011s"),
	    new RunLevel(1,13,"000000000011010s"),
	    new RunLevel(1,14,"000000000011001s"),
	    new RunLevel(1,15,"0000000000010011s"),
	    new RunLevel(1,16,"0000000000010010s"),
	    new RunLevel(1,17,"0000000000010001s"),
	    new RunLevel(1,18,"0000000000010000s"),
	    new RunLevel(6,3,"0000000000010100s"),
	    new RunLevel(11,2,"0000000000011010s"),
	    new RunLevel(12,2,"0000000000011001s"),
	    new RunLevel(13,2,"0000000000011000s"),
	    new RunLevel(14,2,"0000000000010111s"),
	    new RunLevel(15,2,"0000000000010110s"),
	    new RunLevel(16,2,"0000000000010101s"),
	    new RunLevel(27,1,"0000000000011111s"),
	    new RunLevel(28,1,"0000000000011110s"),
	    new RunLevel(29,1,"0000000000011101s"),
	    new RunLevel(30,1,"0000000000011100s"),
	    new RunLevel(31,1,"0000000000011011s")
	};

	
	/**
	 * Sixteen rows of four derived values, built once when the class initialises.
	 */
	public static final int[][] offsetTable = buildOffsetTable();
	
	/**
	 * Shifts mbRowStart left by 12, multiplying it by 4096, then adds quantizerScale, e.g. 1 and 5
	 * give 4101; an mbRowStart of 2^19 or more overflows int.
	 */
	public static int horizontalOffset(SliceState sliceState, PictureState pictureState) {
		return (pictureState.mbRowStart << 12) +
				sliceState.quantizerScale;
	}
	/**
	 * Turns the offset into a block count, e.g. 4101 gives (4101+15)/16 = 257. For negative
	 * offsets Java's truncation toward zero differs from a true ceiling, e.g. -17 gives 0.
	 */
	public static int horizontalBlocks(SliceState sliceState, PictureState pictureState) {
		int horizontalOffset = horizontalOffset(sliceState, pictureState);
		// rounds up to whole 16-unit blocks
		int blocks = (horizontalOffset+16-1)/16;
		return blocks;
	}
	/**
	 * Same shape as horizontalOffset but built from mbColStart and mbCount, e.g. 0 and 17 give 17.
	 */
	public static int verticalOffset(SliceState sliceState, PictureState pictureState) {
		return (pictureState.mbColStart<<12) +
				sliceState.mbCount;
	}
	/**
	 * Rounds verticalOffset up to whole 16s as horizontalBlocks does, e.g. an offset of 16 gives 1
	 * and 17 gives 2.
	 */
	public static int verticalBlocks(SliceState sliceState, PictureState pictureState) {
		int verticalOffset = verticalOffset(sliceState, pictureState);
		int blocks = (verticalOffset+16-1)/16;
		return blocks;
	}
	/**
	 * Maps fCodeBackward 1, 2 and 3 to 6, 8 and 12.
	 */
	public static int bitsForMode(PictureState pictureState) {
		switch(pictureState.fCodeBackward) {
		// Any value other than 2 or 3, such as 0 or 4, falls through default into case 1 and gets
		// 6.
		default:
		case 1:
			return 6;
		case 2:
			return 8;
		case 3:
			return 12;
		}
	}
	
	/**
	 * True only when fieldC is exactly 1; 0, 2 or any other value gives false.
	 */
	public static boolean isEnabled(BlockState blockState) {
		if(blockState.fieldC == 1)
			return true;
		return false;
	}
	/**
	 * Returns 1, 2 or 3. When fCodeForward is 1 the result depends on fieldG and fieldA, otherwise
	 * on codeType and fieldG, with fieldA ignored.
	 */
	public static int selectContext(PictureState pictureState, BlockState blockState ) {
		// e.g. fieldG 1 with fieldA 0 gives 2, and fieldG 0 gives 1 whatever fieldA is.
		if(pictureState.fCodeForward == 1) {
			if(blockState.fieldG == 1) {
				if(blockState.fieldA == 1)
					return 3;
				return 2;
			}
			return 1;
		}
		// With fCodeForward not 1, codeType 3 and fieldG 1 give 3, codeType 3 alone gives 2, and
		// any other codeType gives 1.
		if(blockState.codeType == 3) {
			if(blockState.fieldG == 1)
				return 3;
			return 2;
		}
		return 1;
	}
	/**
	 * Overwrites every element of the caller's array with one scale value and returns the same
	 * array; an empty array comes back unchanged.
	 */
	public static int[] fillScale(int[] returnable, BlockState blockState) {
		// 128 times 2 to the power modeB, e.g. modeB 2 gives 512. At modeB 24 the product reaches
		// 2^31 and wraps to Integer.MIN_VALUE, and Java uses only the low five bits of the shift
		// count.
		int scale = 128*(1<<blockState.modeB);
		for(int i = 0; i < returnable.length; ++i)
			returnable[i] = scale;
		return returnable;
	}
	/**
	 * Zeros exactly the eight cells [0..1][0..1][0..1] and leaves any other cells alone; each
	 * level must hold at least two elements, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static int[][][] clearState(int[][][] returnable) {
		returnable[0][0][0] = 0;
		returnable[0][0][1] = 0;
		returnable[0][1][0] = 0;
		returnable[0][1][1] = 0;
		returnable[1][0][0] = 0;
		returnable[1][0][1] = 0;
		returnable[1][1][0] = 0;
		returnable[1][1][1] = 0;
		return returnable;
	}
	/**
	 * Copies pairs from the [0] half of the array into the [1] half, never the other way, and only
	 * when flags.flagE is false. Codes 2 and 5 may copy both the [x][0] pair (flagB) and the
	 * [x][1] pair (flagC); codes 3 and 7 copy only the [x][0] pair.
	 */
	public static int[][][] copyState(int[][][] returnable, SequenceFlags flags, int code) {
		switch(code) {
		// e.g. code 2 with flagB true and flagC false sets [1][0][0] and [1][0][1] from [0][0][0]
		// and [0][0][1] and leaves [1][1] as it was.
		case 2:
			if(!flags.flagE) {
				if(flags.flagB) {
					returnable[1][0][0] =
							returnable[0][0][0];
					returnable[1][0][1] =
							returnable[0][0][1];
				}
				if(flags.flagC) {
					returnable[1][1][0] =
							returnable[0][1][0];
					returnable[1][1][1] =
							returnable[0][1][1];
				}
			}
			break;
		case 3:
			if(!flags.flagE) {
				if(flags.flagB) {
					returnable[1][0][0] =
							returnable[0][0][0];
					returnable[1][0][1] =
							returnable[0][0][1];
				}
			}
			break;
		case 5:
			if(!flags.flagE) {
				if(flags.flagB) {
					returnable[1][0][0] =
							returnable[0][0][0];
					returnable[1][0][1] =
							returnable[0][0][1];
				}
				if(flags.flagC) {
					returnable[1][1][0] =
							returnable[0][1][0];
					returnable[1][1][1] =
							returnable[0][1][1];
				}
			}
			break;
		case 7:
			if(!flags.flagE) {
				if(flags.flagB) {
					returnable[1][0][0] =
							returnable[0][0][0];
					returnable[1][0][1] =
							returnable[0][0][1];
				}
			}
			break;
		// Codes such as 0, 1, 4 or 6 leave the array untouched.
		default:
			break;
		}
		return returnable;
	}
	/**
	 * Row i holds 2^i, -16*2^i, 16*2^i-1 and 32*2^i, e.g. row 3 is {8, -128, 127, 256} and row 15
	 * is {32768, -524288, 524287, 1048576}; all fit in int because i stops at 15.
	 */
	private static int[][] buildOffsetTable() {
		int[][] returnable = new int[16][4];
		for(int i = 0; i < returnable.length; ++i) {
			returnable[i][0] = 1<<i;
			returnable[i][1] = (1<<i)*-16;
			// Shifting left by 4 multiplies by 16 before the subtraction, so column 2 always
			// equals the negation of column 1, minus one.
			returnable[i][2] = ((1<<i)<<4)-1;
			returnable[i][3] = (1<<i)<<5;
		}
		return returnable;
	}
	
}
