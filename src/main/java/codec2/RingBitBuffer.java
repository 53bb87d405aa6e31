/*
 * Holds one bit per int in a 32768-entry ring and reads the bits most significant first, adding
 * every bit consumed to bitCount.
 */
package codec2;

final class RingBitBuffer {
	final int[] buffer = new int[ (1 << 15)];
	
	int writePos = 0, bitCount = 0, readPos = 0;
	
	public final int getBitCount() { return bitCount; }
	
	public final int readBits(int len) {
		bitCount += len;
		int bits = 0;
		int readByte = readPos;
		// When the read does not wrap, the index runs straight; otherwise it is masked with 32767,
		// the ring size less one.
		if ((readPos + len) < buffer.length) {
			while (len-- > 0) { bits = (bits << 1) | ((buffer[readByte++] != 0) ? 1 : 0);  }
		} else {
			while (len-- > 0) { bits = (bits << 1) | ((buffer[readByte] != 0) ? 1 : 0); readByte = (readByte + 1) & 32767; }
		}
	    readPos = readByte;
		return bits;
	}
	
	public final int readBit() {
		bitCount += 1;
		int r = buffer[readPos];
		readPos = (readPos + 1) & 32767;
		return r;
	}
}
