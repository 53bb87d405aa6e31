/*
 * Immutable pair of packet flag bits and an extra int that defaults to 0; bit 0x400000 of flags
 * marks a key frame.
 */
package codec2;

public final class PacketFlags
{
	public final int flags;
	public final int extra;
	
	public PacketFlags(int flags) {
		this.flags = flags;
		this.extra = 0;
	}
	
	public PacketFlags(int flags, int extra) {
		this.flags = flags;
		this.extra = extra;
	}
	
	public final boolean isKeyFrame() {
		return (flags & 0x400000) != 0;
	}
}
