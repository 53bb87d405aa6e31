/*
 * Packs coded-frame metadata into one long. Audio keeps the low 16 bits of size in bits 48-63 and
 * 48 bits of timestamp below; video keeps 8 bits of type in bits 56-63, 24 bits of size in 32-55
 * and 32 bits of timestamp. Excess bits are dropped, so an audio size of 70000 reads back as 4464.
 */
package com.quanoria.uv.media.core;

public final class CodedFrameInfo {

	public static long getAudioFrameInfo(int size, long timestamp) {
		return (size & 0x0000_0000_0000_FFFFL) << 48 | timestamp
				& 0x0000_FFFF_FFFF_FFFFL;
	}

	public static int getAudioFrameSize(long frame) {
		return (int) ((frame >> 48) & 0x0000_0000_0000_FFFFL);
	}

	public static long getAudioFrameTimestamp(long frame) {
		return (frame >> 0) & 0x0000_FFFF_FFFF_FFFFL;
	}

	public static long getVideoFrameInfo(int type, int size, long timestamp) {
		return (type & 0x0000_0000_0000_00FFL) << 56 | (size & 0x0000_0000_00FF_FFFFL) << 32 | timestamp
				& 0x0000_0000_FFFF_FFFFL;
	}

	public static int getVideoFrameType(long frame) {
		return (int) ((frame >> 56) & 0x0000_0000_0000_00FFL);
	}

	public static int getVideoFrameSize(long frame) {
		return (int) ((frame >> 32) & 0x0000_0000_00FF_FFFFL);
	}

	public static int getVideoFrameTimestamp(long frame) {
		return (int) ((frame >> 0) & 0x0000_0000_FFFF_FFFFL);
	}

	private CodedFrameInfo() {

	}

}
