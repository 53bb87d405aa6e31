/*
 * Holds the side information of one audio block as BlockParser reads it. BlockParser returns the
 * same instance for every block, so a field not sent in a block keeps its earlier value. The
 * getters turn the 4-bit coupling band codes into coefficient positions and counts.
 */
package codec2;

public final class AudioBlock {		
    public int blockSwitchBits = 0;
    public int dynRange = 0; /* 8bits */               
    public int dynRange2 = 0; /* 8bits */  
    
    public boolean cplInUse = false;
    public boolean cplStrategyPresent = false;
    public byte cplChannelMask = 0;
    public byte cplStartBand = 0; /*4bits */
    public byte cplEndBand = 0; /*4bits */
    public int cplBandStructure = 0;
    public byte cplExpStrategy = 0; /*2bits */
    
	// Exponent strategy, 2 bits per channel.
	public int chExpStrategy = 0;
	
	public byte[] chBandwidth = new byte[5];
	
	public byte[] cplExponents = null;
	public byte[][] exponents = new byte[5][];
	public byte[] gainRange = new byte[5];
	
	public byte[] lfeExponents = null;
	
	public byte lfeDynRange = 0; /* 1 bit */  
	public boolean snrOffsetsPresent = false;
	public int snrOffset = 0;
	public boolean snrPresent = false;
	public byte coarseSnr = 0;
	public byte cplFineSnr = 0;
	public byte[] fineSnr = new byte[5];
	public byte lfeFineSnr = 0;
	public byte cplLeak = 0;
	public boolean deltaPresent = false;
	public byte deltaPolicy = 2;
	public int deltaBits = 0xaaaaaaaa;
	
	public short[] cplDeltaValues;
	
	public short[][] chDeltaValues = new short[5][];

	// Rematrixing flags (first band highest) and their number.
	public int rematrixFlags = 0;
	public int rematrixCount = 0;

	// Coupling coordinates [channel][band], phase flags (first band highest) and whether they are sent.
	public float[][] cplCoords = new float[5][18];
	public int phaseFlags = 0;
	public boolean phaseInUse = false;
	
    public AudioBlock() {
	}
	
	/**
	 * Start code 0 gives coefficient 37, and each code step adds 12, so code 2 gives 61.
	 */
	public final int getCplStart() {
		return cplStartBand * 12 + 37;
	}
	
	public final int getCplEnd() {
		// The end code is offset by 3 bands: code 0 ends at 73 and code 15 at 253.
		return (cplEndBand + 3) * 12 + 37;
	}
	
	
	/**
	 * Start 2 and end 5 give 6 bands, matching (133 - 61) / 12.
	 */
	public final int getCplBandCount() {
        return 3 + cplEndBand - cplStartBand;
    }
	
	public final int getCplCoeffCount() {
        return (getCplEnd() - getCplStart()) / Ac3Tables.GROUP_SIZES[cplExpStrategy];
    } 
    
}
