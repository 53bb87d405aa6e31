/*
 * Plain holder of two 4-byte bit arrays, a 17-byte table, an index, a mode and six byte flags, all
 * cleared by ChannelState2.reset.
 */
package codec2;

public final class LspState {

    public final byte[] bitsA = new byte[4];

    public final byte[] bitsB = new byte[4];

    public final byte[] table = new byte[17];

    public short index = 0;

    public byte mode = 0;

    public byte flagF = 0;

    public byte flagG = 0;

    public byte flagH = 0;

    public byte flagI = 0;

    public byte flagJ = 0;

    public byte flagK = 0;

    LspState() {
    }
}
