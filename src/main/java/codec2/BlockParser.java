/*
 * Reads a block's side information from the bit stream into one AudioBlock that persists between
 * calls. readSamples then reads the quantized coefficients using exponents and bit allocation
 * codes taken from CoeffReader. parseBlock also fills coeffCounts and groupCounts, which
 * CoeffReader and readSamples use, so it must run first for each block. readLevel unpacks code
 * words shared by several coefficients, carrying the unread digits between calls in the groups
 * arrays and their positions.
 */
package codec2;

import bitstream.BitReader;

public final class BlockParser {
    private AudioBlock block = new AudioBlock();
    
    /**
     * Coefficient end position per channel. It is rewritten only for channels with a nonzero
     * exponent strategy; otherwise the previous block's count stays.
     */
    public final int[] coeffCounts = new int[5];
    public final byte[] groupCounts = new byte[5];
    
    /**
     * Digits of the current shared code word for each group kind, with the next digit to hand out.
     * A position past the last digit forces a new word to be read.
     */
    private int[] groups3 = new int[3];
    private int[] groups5 = new int[3];
    private int[] groups11 = new int[2];
    
    private int pos3 = 0;
    private int pos5 = 0;
    private int pos11 = 0;

    
    public BlockParser() {
    }
/* 
	Reads an audio block from the bit stream and updates the AudioBlock instance
*/
    public final AudioBlock parseBlock(BitReader reader, FrameInfo frameInfo) {
        int bandCount = frameInfo.getBandCount();

        block.blockSwitchBits = reader.readBits(bandCount);   
		reader.readBits(bandCount);
			
        block.dynRange = ArrayOps.readOptional(reader, 8, block.dynRange); 

		// only access this data if acmod == 0
		block.dynRange2 = frameInfo.acmod == 0 ? ArrayOps.readOptional(reader, 8, block.dynRange2) : block.dynRange2;
				
    	block.cplInUse = reader.readBit() != 0;
				
		if (block.cplInUse) {
			block.cplStrategyPresent = reader.readBit() != 0;
			if (!block.cplStrategyPresent) {
				block.cplChannelMask = 0;
			}
			if (block.cplStrategyPresent) {
				block.cplChannelMask = (byte) reader.readBits(bandCount);
				if (frameInfo.acmod == 0x2) {
					block.phaseInUse = reader.readBit() != 0;
				}
				block.cplStartBand = (byte) reader.readBits(4);
				block.cplEndBand    = (byte) reader.readBits(4);						
            	// One structure bit for each band after the first: start 0 and end 2 give 5 bands
            	// and 4 bits.
            	block.cplBandStructure = reader.readBits(block.getCplBandCount() - 1);					
			}
		}

		if (block.cplStrategyPresent) {
			int coupledBandCount = block.getCplBandCount() - Ac3Tables.countBits(block.cplBandStructure);
			boolean coordinates = false;
			for (int ch = 0; ch < bandCount; ch++) {
				if (Ac3Tables.isCoupled(block.cplChannelMask, ch, bandCount)) {
					boolean chincpl = reader.readBit() != 0;
					if (chincpl) {
						coordinates = true;
						int master = reader.readBits(2);
						for (int bnd = 0; bnd < coupledBandCount; bnd++) {
							int exp = reader.readBits(4);
							int mant = reader.readBits(4);
							// The value is the mantissa fraction × 2^-(exp + 3·master), where
							// exponent 15 uses mant/16 and any other exponent uses (mant+16)/32.
							// With exp 0, mant 0 and master 0 it is 0.5; with exp 15, mant 8 and
							// master 1 it is 0.5 × 2^-18.
							block.cplCoords[ch][bnd] = (float) ((exp == 15 ? mant / 16.0 : (mant + 16) / 32.0) * Math.pow(2.0, -(exp + 3 * master)));
						}
					}
				}
			}
			// In mode 2 the flags are read only when phase is in use and a channel sent
			// coordinates in this block. They are cleared when phase is off and otherwise keep
			// their previous value.
			if (frameInfo.acmod == 0x2 && block.phaseInUse && coordinates) {
				block.phaseFlags = reader.readBits(coupledBandCount);
			} else if (frameInfo.acmod == 0x2 && !block.phaseInUse) {
				block.phaseFlags = 0;
			}
		}

		// Rematrixing strategy and flags; the flags stay until a block sends new ones.
		if (frameInfo.acmod == 0x2 && reader.readBit() != 0) {
			// The flag count follows the coupling start: with no coupling strategy or a start code
			// above 2 it is 4, with start 1 or 2 it is 3, and with start 0 it is 2.
			block.rematrixCount = !block.cplStrategyPresent || block.cplStartBand > 2 ? 4 : block.cplStartBand > 0 ? 3 : 2;
			block.rematrixFlags = reader.readBits(block.rematrixCount);
		}

		block.cplExpStrategy = block.cplStrategyPresent ? (byte) reader.readBits(2) : block.cplExpStrategy;
		block.chExpStrategy = reader.readBits(bandCount << 1);
		block.lfeDynRange = frameInfo.lfe ? (byte) reader.readBit() : block.lfeDynRange;

		for (int ch = 0; ch < bandCount; ch++) {			
			int exponentBits;
			if ((exponentBits = Ac3Tables.channelBits(block.chExpStrategy, 
				ch, bandCount)) != 0) {
				int endmant;
				if (Ac3Tables.isCoupled(block.cplChannelMask, ch, bandCount)) { 
					endmant = block.getCplStart(); 
				} else {
					block.chBandwidth[ch] = (byte) reader.readBits(6);
					endmant = Ac3Tables.lengthFromCode(block.chBandwidth[ch]);
				}
				byte exponentGroupLength = Ac3Tables.GROUP_SIZES[exponentBits];
				coeffCounts[ch] = endmant;
				// For a group size of 3 and endmant 253, this gives (252 + 0) / 3 = 84 groups.
				groupCounts[ch] = (byte) ((endmant - 1 + (exponentGroupLength - 3)) / exponentGroupLength);
			}
		}

        if (block.cplStrategyPresent && block.cplExpStrategy != 0) { // coupling exponents
            block.cplExponents = readExponentGroup(reader, block.getCplCoeffCount());	
        }
		
		for (int ch = 0; ch < bandCount; ch++) { // channel exponents and gain range
            if (Ac3Tables.channelBits(block.chExpStrategy, ch, bandCount) != 0) {
			
				block.exponents[ch] = readExponentGroup(reader, 
					groupCounts[ch]);
				block.gainRange[ch] = (byte) reader.readBits(2);
			}
		}
		// LFE exponents
        if (frameInfo.lfe && block.lfeDynRange != 0) {
            block.lfeExponents = readExponentGroup(reader, 
			2);
        }
        
        block.snrOffsetsPresent = reader.readBit()!=0;
        // The 11 bits hold five allocation fields of 2, 2, 2, 2 and 3 bits from the top, which
        // CoeffReader.readMantissas unpacks.
        block.snrOffset = block.snrOffsetsPresent ? reader.readBits(11) : block.snrOffset;

        block.snrPresent = (reader.readBit() != 0);
        if (block.snrPresent) {
            block.coarseSnr = (byte) reader.readBits(6);
            if (block.cplStrategyPresent) {
                block.cplFineSnr = (byte) reader.readBits(7);
            }
 
			block.fineSnr = ArrayOps.readValues(reader, bandCount, 7);

            if (frameInfo.lfe) {
                block.lfeFineSnr = (byte) reader.readBits(7);
            }
        }
		
        if (block.cplStrategyPresent) {
            block.cplLeak = (byte) ArrayOps.readOptional(reader, 6, block.cplLeak);
        }

		block.deltaPresent = reader.readBit() != 0;

// Delta bit allocation:
        if (block.deltaPresent) {
            block.deltaPolicy = (byte) (block.cplStrategyPresent ? reader.readBits(2) :  2);
	
            block.deltaBits = reader.readBits(bandCount << 1);

// Segments of the coupling channel:
			if (block.cplStrategyPresent && block.deltaPolicy == 1) {  
				int i = reader.readBits(3);
                block.cplDeltaValues =
                    ArrayOps.readSegments(reader,i+1);
            }
			
			
            for (int ch = 0; ch < bandCount; ch++) {
               if (Ac3Tables.channelBits(block.deltaBits, ch, bandCount)  == 1 ) {
					int i = reader.readBits(3);
               		block.chDeltaValues[ch]  = ArrayOps.readSegments(reader,i+1);
             	}
            }
        }
		
        if (reader.readBit() != 0) {   /* skipflde */
            int skipLength = reader.readBits(9); /* skiple */
            for (int n = 0; n < skipLength; n++) {
                reader.skipBits(8);  
            }
        }

        return block;
    }

    /**
     * Reads one 4-bit absolute value and then groupLength 7-bit group codes, giving groupLength +
     * 1 entries; a count of 0 reads only the 4-bit value.
     */
    private static byte[] readExponentGroup(BitReader reader, int groupLength) {
        byte[] exps = new byte[groupLength + 1];
        exps[0] = (byte) reader.readBits(4);
        for (int i = 1; i < exps.length; i++) {
            exps[i] = (byte) reader.readBits(7);
        }

        return exps;
    }

	public final void readSamples(float[][] out, BitReader reader, AudioBlock block, 
									int bands, boolean lfe, CoeffReader coeffs) {

     	// Each call starts with empty digits and positions past the end, so the first coefficient
     	// of each grouped kind reads a fresh word and no word spans two blocks.
     	groups3[2] = groups3[1] = groups3[0] = 0;
        groups5[2] = groups5[1] = groups5[0] = 0;
        groups11[1] = groups11[0] = 0;		
		
		pos3 = 3;
        pos5 = 3;
        pos11 = 3;
   
        boolean decodedCouplingChannel = false;

        for (int n = 0; n < bands; n++) {
            Ac3Tables.isCoupled(block.blockSwitchBits, n, bands);
		
            float[] channel = out[n];

            short[] bap = coeffs.bapCodes[n]; /* bit allocation pointer (bap) data for the channel */
			byte[] exponents = coeffs.exponents[n];
  		
			int endmant = coeffCounts[n];

            for (int i = 0; i < endmant; i++) {
				channel[i] = (float) (Math.pow(2d, -exponents[i]) * 
					readLevel(reader, bap[i]));  
            }
			
            // The coupling channel is read once, after the first coupled channel's own
            // coefficients. Its values land in that channel's row from the coupling start onward.
            if (block.cplStrategyPresent && !decodedCouplingChannel && Ac3Tables.isCoupled(block.cplChannelMask, n, bands)) {
                short[] cplBap = coeffs.cplBapCodes;


                byte[] cplExponents = coeffs.cplExponents;
                
                for (int i = block.getCplStart(), end = i + block.getCplBandCount() * 12; i < end; i++) {
                    out[n][i] = (float) (Math.pow(2d, -cplExponents[i]) * 
	   ( readLevel(reader, cplBap[i]))); 
                }decodedCouplingChannel = true;
           
		    }
        }
 
if (lfe) {

            float[] channel = out[bands];

            short[] bap = coeffs.lfeBapCodes;
            byte[] exponents = coeffs.lfeExponents;
              
            for (int i = 0; i < 7; i++) {
                channel[i] = (float) (Math.pow(2d, -exponents[i]) * 
			(readLevel(reader, bap[i]))); 
					
            }
        }
	}

    /**
     * Code 0 yields 0 and reads nothing. Codes 1, 2 and 4 hand out one digit per call from a
     * shared word: three base-3 digits from 5 bits, three base-5 digits from 7 bits, or two
     * base-11 digits from 7 bits. Codes 3 and 5 read a 3-bit or 4-bit table index, and higher
     * codes read a signed fraction.
     */
    private float readLevel(BitReader reader, short bap) {   
        switch (bap) {
            case 0:
                return 0.0f;

            case 1:
                if (pos3 > 2) {
                    pos3 = 0;
                    int index = reader.readBits(5);
                    groups3[0] = index / 9;
                    groups3[1] = (index % 9) / 3;
                    groups3[2] = (index % 9) % 3;
                }
                return Ac3Tables.LEVELS_3[groups3[pos3++]];

            case 2:
                if (pos5 > 2) {
                    pos5 = 0;
                    int index = reader.readBits(7);
                    groups5[0] = index / 25;
                    groups5[1] = (index % 25) / 5;
                    groups5[2] = (index % 25) % 5;
                }
                return Ac3Tables.LEVELS_5[groups5[pos5++]];

            case 3:
                return Ac3Tables.LEVELS_8[reader.readBits(3)];

            case 4:
                if (pos11 > 1) {
                    pos11 = 0;
                    int index = reader.readBits(7);
                    groups11[0] = index / 11;
                    groups11[1] = index % 11;
                }
                return Ac3Tables.LEVELS_11[groups11[pos11++]];

            case 5:
                return Ac3Tables.LEVELS_16[reader.readBits(4)];


	   default: {
                byte k = Ac3Tables.MANT_BITS[bap];							
                // A two's complement fraction of k bits.
                return (float)(Math.pow(2.0d, 1 - k) * (reader.readBits(k) << (32 - k) >> (32 - k)));
            }
        }
    }
}
