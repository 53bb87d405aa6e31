/*
 * Maps four numeric video codec ids to a pair of shared header byte slices and picks the keyframe
 * or the inter slice by the flag.
 */
package codec2;

import com.quanoria.io.ByteArray;

/**
 * Reused video tag headers, looked up by codec id and frame type.
 */
public final class VideoTags {
	
	public static final ByteArray avcSequenceHeader = new ByteArray(new byte[] { 0x17, 0, 0, 0, 0 });
	
	private static ByteArray keyframeHeaderTypeA = new ByteArray(new byte[] { 0x17, 0x1, 0, 0, 0 }), interHeaderTypeA = new ByteArray(new byte[] { 0x27, 0x1, 0, 0, 0 }),
			                 keyframeHeaderTypeB = new ByteArray(new byte[] { 0x13 }),              interHeaderTypeB = new ByteArray(new byte[] { 0x23 }),
			                 keyframeHeaderTypeC = new ByteArray(new byte[] { 0x16 }),              interHeaderTypeC = new ByteArray(new byte[] { 0x26 }),
			                 keyframeHeaderTypeD = new ByteArray(new byte[] { 0x12 }),              interHeaderTypeD = new ByteArray(new byte[] { 0x22 });	
	
	/**
	 * Unlisted ids give null. The returned slice is a single static instance handed to every
	 * caller, so changing its bytes changes every later header.
	 */
	public static ByteArray getTagHeader(int codecID, boolean isKeyframe) {
		switch (codecID) {
			case 18837176:
				return isKeyframe ? keyframeHeaderTypeA : interHeaderTypeA;
			case 21582005:
				return isKeyframe ? keyframeHeaderTypeB : interHeaderTypeB;
			case 21582006:
				return isKeyframe ? keyframeHeaderTypeC : interHeaderTypeC;
			case 21720759:
				return isKeyframe ? keyframeHeaderTypeD : interHeaderTypeD;
		    default:
				return null;
		}
	}		
}
