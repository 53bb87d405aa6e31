/*
 * Builds static trees from the window data arrays, turns each into a lookup array, and exposes the
 * first directly and the rest through windowTable. Two builders return fresh tables of eight
 * columns per row, of which only the first five are written.
 */
package codec2;

// Trees and lookup tables built from the static table data, plus coefficient table builders.
public final class FilterTables
{
	private static TreeNode windowA = BaseMath.buildTree(CodecTables2.windowDataA);
	private static TreeNode windowB = BaseMath.buildTree(CodecTables2.windowDataB);
	private static TreeNode windowC = BaseMath.buildTree(CodecTables2.windowDataC);
	private static TreeNode windowD = BaseMath.buildTree(CodecTables2.windowDataD);
	private static TreeNode windowE = BaseMath.buildTree(CodecTables2.windowDataE);
	private static TreeNode windowF = BaseMath.buildTree(CodecTables2.windowDataF);
	private static TreeNode windowG = BaseMath.buildTree(CodecTables2.windowDataG);
	private static TreeNode windowH = BaseMath.buildTree(CodecTables2.windowDataH);
	private static TreeNode windowI = BaseMath.buildTree(CodecTables2.windowDataI);
	private static TreeNode windowJ = BaseMath.buildTree(CodecTables2.windowDataJ);
	private static TreeNode windowK = BaseMath.buildTree(CodecTables2.windowDataK);
	private static TreeNode windowL = BaseMath.buildTree(CodecTables2.windowDataL);

	/**
	 * Static fields initialise in textual order, so each tree above must be declared before the
	 * lookup built from it, or buildLookup would receive null.
	 */
	public static final TreeNode[] windowsA = BaseMath.buildLookup(windowA);

	// Lookup tables indexed through windowTable; index 0 is unused.
	private static TreeNode[] windowsB = BaseMath.buildLookup(windowB);
	private static TreeNode[] windowsC = BaseMath.buildLookup(windowC);
	private static TreeNode[] windowsD = BaseMath.buildLookup(windowD);
	private static TreeNode[] windowsE = BaseMath.buildLookup(windowE);
	private static TreeNode[] windowsF = BaseMath.buildLookup(windowF);
	private static TreeNode[] windowsG = BaseMath.buildLookup(windowG);
	private static TreeNode[] windowsH = BaseMath.buildLookup(windowH);
	private static TreeNode[] windowsI = BaseMath.buildLookup(windowI);
	private static TreeNode[] windowsJ = BaseMath.buildLookup(windowJ);
	private static TreeNode[] windowsK = BaseMath.buildLookup(windowK);
	private static TreeNode[] windowsL = BaseMath.buildLookup(windowL);
	/**
	 * Index k from 1 to 11 selects windowsB to windowsL, so windowTable[3] is windowsD.
	 */
	public static final TreeNode[][] windowTable = {null, windowsB, windowsC, windowsD, windowsE, windowsF, windowsG, windowsH, windowsI, windowsJ, windowsK, windowsL};


	// Create a single-row coefficient table.
	public static float[][] createSymmetricCoeffs()
	{
		// Square root of 2 raised to the first power, so rej is about 0.7071.
		float rej = (float)(1.0D / Math.pow((float)Math.sqrt(2.0D), 1.0D));
		// 1 / (3 + 2 × 0.7071) gives about 0.2265, and leftC1 about 0.1602, so the five taps sum
		// to 1.
		float leftC0 = 1.0F / (3.0F + rej * 2.0F);
		float leftC1 = rej * leftC0;

		// New float arrays are zero-filled, so columns 5 to 7 stay 0.
		float[][] coeffs = new float[1][8];
		float[] w;
		(w = coeffs[0])[0] = leftC0;
		w[1] = leftC0;
		w[2] = leftC0;
		w[3] = leftC1;
		w[4] = leftC1;

		return coeffs;

	} // end func

	// Create a two-row coefficient table.
	public static float[][] createAsymmetricCoeffs()
	{
		float eo2 = (float)Math.sqrt(2.0D);
		float rej = (float)(1.0D / Math.pow(eo2, 1.0D));
		// 1 / (1.4142 + 1 + 0.7071) gives about 0.3204.
		float leftF0 = 1.0F / (eo2 + 1.0F + rej);

		float[][] coeffs = new float[2][8];
		float[] w = coeffs[0];
		float[] w2 = coeffs[1];
		// Both rows share about 0.2265 in column 0; row 0 then uses columns 1 and 3, row 1 mirrors
		// it with columns 2 and 4.
		w[0] = w2[0] = leftF0 * (1.0F / eo2);
		w[1] = leftF0;
		w2[1] = 0.0F;
		w[2] = 0.0F;
		w2[2] = leftF0;
		w[3] = rej * leftF0;
		w2[3] = 0.0F;
		w[4] = 0.0F;
		w2[4] = rej * leftF0;

		return coeffs;

	} // end func
}
