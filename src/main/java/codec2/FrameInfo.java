/*
 * Frame header values fixed at construction; getBandCount looks up the full-channel count by
 * acmod, a 3-bit value from 0 to 7.
 */
package codec2;

public final class FrameInfo {
    public final int bsid;
	public final int acmod;
	public final boolean lfe;
 	
    public FrameInfo(int bsid, int acmod, boolean lfe) {
        this.bsid = bsid;
        this.acmod = acmod;
        this.lfe = lfe;
    }

	
	/*
		Returns: (int) Number of channels excluding LFE.
	*/
	public final int getBandCount() {
        return codec.CHANNEL_COUNTS[acmod];
    }	
 	
    public static final class Builder {
		
    }
}
