/*
 * Holds shared one- and two-byte audio tag headers and maps a numeric codec id to one of them
 * through getHeader; buildConfigByte computes two of those bytes when the class loads.
 */
package codec2;

import com.quanoria.io.ByteArray;

/**
 * Reused audio tag headers, looked up by codec id.
 */
public final class AudioTags {
	
	/**
	 * These fields must stay declared above the headers built from them, since static fields
	 * initialize in textual order and a header declared earlier would read 0 here.
	 */
	private static byte audioFlagsA = (byte) AudioTags.buildConfigByte(7, 0, 0);
	private static byte audioFlagsB = (byte) AudioTags.buildConfigByte(8, 0, 0);
	public final static ByteArray aacHeaderZero = new ByteArray(new byte[] { (byte)0xaf, 0 });
	private static ByteArray aacHeaderOne = new ByteArray(new byte[] { (byte)0xaf, 1 });
	private static ByteArray byteFlag82 = new ByteArray(new byte[] { 0x52 }), formatSevenHeader = new ByteArray(new byte[]{ audioFlagsA }), formatEightHeader = new ByteArray(new byte[]{ audioFlagsB }),
			                 mp3Header = new ByteArray(new byte[]{ (byte)0xb6 });	
	private static final int[] srcObjRates = {
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, // 0-7
		16000, 12000, 11025, 8000  // 8-11
    };

	/**
	 * Unlisted ids give null. Each result is one shared static instance, so a change to its bytes
	 * shows in every later lookup.
	 */
	public static ByteArray getHeader(int codecID) {
		switch (codecID) {
		
			case 3210752: 		return aacHeaderOne;
			case 3424978: 		return byteFlag82;
			case 3941121: 		return formatSevenHeader;
			case 3941140: 		return formatEightHeader;
		    case 4780311: 		return mp3Header;
		    default:			return null;
		}
	}
		
	/**
	 * Puts the format id in the high nibble, the sample-rate id in bits 2-3 and the channel id in
	 * bit 0, and always sets bit 1; higher bits of each argument are dropped. (7, 0, 0) gives 0x70
	 * + 0x02 = 0x72, and (8, 0, 0) gives 0x82.
	 */
	public final static int buildConfigByte(int formatId, int sampleRateId, int channelCountId) {
		return  (((formatId & 0x0f) << 4) +
				  ((sampleRateId & 0x03) << 2) + 0x02 +
				  (channelCountId & 0x01));
	}

	
}
