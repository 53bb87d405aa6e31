package codec2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The packet bit readers reach a packet's last bit: an AAC frame ends with ID_END in its last
 * byte, a Vorbis packet may end on its last bit.
 */
public class PacketBitReadersTest {

    @Test
    public void msbReaderReadsToTheLastBit() {
        final MsbBitReader whole = new MsbBitReader(new byte[] {(byte) 0xA5, 0x3C}, 0, 2);
        assertEquals(0xA53C, whole.readBits(16));
        assertEquals(0, whole.bitsRemaining());

        final MsbBitReader bits = new MsbBitReader(new byte[] {(byte) 0xA5}, 0, 1);
        assertEquals(0x5, bits.readBits(3));
        assertEquals(0x2, bits.readBits(4));
        assertEquals(1, bits.readBit());
        assertEquals(0, bits.bitsRemaining());
    }

    @Test
    public void lsbReaderReadsToTheLastBit() {
        final LsbBitReader whole = new LsbBitReader(new byte[] {(byte) 0xA5, 0x3C}, 0, 2);
        assertEquals(0x3CA5, whole.readBits(16));
        assertEquals(0, whole.bitsRemaining());

        final LsbBitReader bits = new LsbBitReader(new byte[] {(byte) 0xA5}, 0, 1);
        assertEquals(0x5, bits.readBits(3));
        assertEquals(0x4, bits.readBits(4));
        assertEquals(1, bits.readBit());
        assertEquals(0, bits.bitsRemaining());
    }
}
