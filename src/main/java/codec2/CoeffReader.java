/*
 * Expands a block's exponent groups into one exponent per coefficient and computes each
 * coefficient's bit allocation code from those exponents and the SNR parameters. It also runs the
 * transform that turns coefficients into samples. The results stay in the public arrays that
 * BlockParser.readSamples reads, so readExponents and then readMantissas must run before
 * readSamples for each block. psd, mask, excitation and bap are scratch arrays reused by each
 * channel in turn.
 */
package codec2;

public final class CoeffReader {
    public final byte[][] exponents = new byte[5][256];
    public final byte[] cplExponents = new byte[256];    // 37 to 252
    public final byte[] lfeExponents = new byte[7];      // 0 to 6
    
	public final short[][] bapCodes = new short[5][256];
    public final short[] cplBapCodes = new short[256];   // 37 to 252
	public final short[] lfeBapCodes = new short[7];     // 0 to 6
 

    private short[] psd = new short[256];
    private short[] mask = new short[256];
	
	private short[] excitation = new short[256];
	private short[] bap = new short[256];
	
	private Mdct mdct = null;
	
    public CoeffReader() {
        mdct = new Mdct(512);
        new Mdct(256);
    }
    

    public final void readExponents(AudioBlock block, int bands, boolean lfe, byte[] groupLengths) {
        for (int n = 0; n < bands; n++) {   
           ArrayOps.decodeExponents(exponents[n], Ac3Tables.channelBits(block.chExpStrategy, n, bands), groupLengths[n], block.exponents[n]);
        }

        if (block.cplStrategyPresent && block.cplExpStrategy != 0) {           
				
	
		
			
            ArrayOps.decodeCouplingExponents(cplExponents, block.getCplStart(), (byte) (block.cplExponents[0] << 1), 
         block.cplExpStrategy, block.getCplCoeffCount(), block.cplExponents);
    
        }
		
        if (lfe) {           
           ArrayOps.decodeExponents(lfeExponents, block.lfeDynRange, 2, block.lfeExponents);
        }
    }

	/* 
		Computes the bit allocation pointers of the block's channels.
	*/
    public final void readMantissas(int sr, int shift, 
		AudioBlock block, int bands, boolean lfe, int[] sampleCounts) {	
		
		// When a block sends no new exponents and no new allocation data, nothing is recomputed
		// and the previous block's bap codes stay.
		if (block.chExpStrategy == 0 &&
            block.cplExpStrategy == 0 &&
            block.lfeDynRange == 0 &&
            !block.snrOffsetsPresent &&
            !block.snrPresent &&
            !block.deltaPresent) {
                return;
        }
		 
        // When coarse SNR and the upper field of every fine SNR value are 0, all bap codes are
        // cleared, so every mantissa reads as 0 without using bits.
        if (block.coarseSnr == 0 && 
            (block.cplFineSnr >> 3 & 15) == 0 && 
            (block.lfeFineSnr >> 3 & 15) == 0 &&
			(block.fineSnr[0] >> 3 & 15) == 0 &&
			(block.fineSnr[1] >> 3 & 15) == 0 &&
			(block.fineSnr[2] >> 3 & 15) == 0 &&
			(block.fineSnr[3] >> 3 & 15) == 0 &&
			(block.fineSnr[4] >> 3 & 15) == 0 
			
			) {
			
                ShortArrays.reset(bapCodes);
                ShortArrays.reset(cplBapCodes);
                ShortArrays.reset(lfeBapCodes);
                return;
        }

// Each field of snrOffset selects one table entry; the decays are divided by 2^shift, so shift 1
// halves them.
int fastDecay = Ac3Tables.FAST_DECAY[block.snrOffset >> 9 & 3] >> shift;
int slowDecay = Ac3Tables.SLOW_DECAY[block.snrOffset >> 7 & 3] >> shift;
short fastGain = Ac3Tables.FAST_GAIN[block.snrOffset >> 5 & 3];
short slowGain = Ac3Tables.SLOW_GAIN[block.snrOffset >> 3 & 3];
int floor = Ac3Tables.FLOORS[block.snrOffset & 7];

        for (int ch = 0; ch < bands; ch++) {
            int coeffCount = sampleCounts[ch];
							
	ArrayOps.computePsd(psd, mask, 0, coeffCount, exponents[ch]);
	
            ArrayOps.computeExcitation(bap, mask, coeffCount, Ac3Tables.FINE_GAINS[
                 block.fineSnr[ch] & 7], fastGain, slowDecay, fastDecay, 0, 0, false);						
		
			ArrayOps.computeMask(bap, excitation, 0, coeffCount, sr, slowGain,  
	Ac3Tables.channelBits(block.deltaBits, ch, bands),
	block.chDeltaValues[ch], 
	mask, shift);

			// The offset is ((coarse - 15) × 16 + fine) × 4, with fine taken from bits 3 to 6.
			// Coarse 15 with fine 0 gives 0, and coarse 16 with fine 2 gives 72.
			ArrayOps.computeBap(bapCodes[ch], excitation, 0, coeffCount, (block.coarseSnr - 15 << 4) + 
                (block.fineSnr[ch] >> 3 & 15) << 2, floor, psd);
        }
        if (block.cplStrategyPresent) {
	        int cplStart = block.getCplStart();
            	int cplEnd = block.getCplEnd();
			
            ArrayOps.computePsd(psd, mask, cplStart, cplEnd, cplExponents);
            // The upper and lower 3-bit fields of cplLeak each become field × 256 + 768, so field
            // 0 gives 768 and field 7 gives 2560.
            ArrayOps.computeCouplingExcitation(bap, mask, cplStart, cplEnd, Ac3Tables.FINE_GAINS[block.cplFineSnr & 7],
                 		fastGain, slowDecay, fastDecay, ((block.cplLeak >> 3 & 7) << 8) + 768, ((block.cplLeak & 7) << 8) + 768);
       
            ArrayOps.computeMask(bap, excitation, cplStart, cplEnd, sr, slowGain,  
	 			block.deltaPolicy, 
	 			block.cplDeltaValues, 
	 			mask, shift);

            ArrayOps.computeBap(cplBapCodes, excitation, cplStart, cplEnd, (block.coarseSnr - 15 << 4) + (block.cplFineSnr >> 3 & 15) << 2, 
			floor, psd);
        }
        if (lfe) {	
            ArrayOps.computePsd(psd, mask, 0, 7, lfeExponents);
            ArrayOps.computeExcitation(bap, mask, 7, Ac3Tables.FINE_GAINS[block.lfeFineSnr & 7],
                fastGain, slowDecay, fastDecay, 0, 0, true);
            ArrayOps.computeMask(bap, excitation, 0, 7, sr, slowGain,   2, null, mask, shift);
            ArrayOps.computeBap(lfeBapCodes, excitation, 0, 7, 
			(block.coarseSnr - 15 << 4) + (block.lfeFineSnr >> 3 & 15) << 2, 
			floor, psd);
        }
    }

	// inverse transform of each channel's coefficients
	public final void dequantize(float[][] dst, float[][] src, int bands) {
        // Each channel row is passed through the 512-size Mdct and the result is scaled by
        // MDCT_SCALE; only the first bands rows are touched.
        for (int ch = 0; ch < bands; ch++) {
            Windows.multiplyInPlace(mdct.transform(dst[ch], src[ch]), Ac3Tables.MDCT_SCALE);
        }
    }
}
