/*
 * Holds the buffers FrameDecoder2 reuses on every packet, all sized from the given SetupHeader.
 * Floor and residue arrays are indexed by a mode's floor number, and output spectra and Mdct
 * objects by its low bit. It also holds window tables and per-channel unused-floor flags.
 */
package codec2;

public final class ChannelState
{
    public final SetupHeader setup;
    public final Mdct[] mappers;
    public final boolean[] flags;
    public final float[][][] residueData;
    public final float[][] windows;
    public final float[][][] lastFloor;
    public final float[][][] floorData;

    public ChannelState(final SetupHeader Setup) {
        this.setup = Setup;
        this.flags = new boolean[Setup.info.blockCount];
        this.floorData = Synthesis.allocChannelBuffers(Setup, 0);
        this.lastFloor = Synthesis.allocFloorBuffers(Setup);
        this.residueData = Synthesis.allocFloorBuffers(Setup);
        this.mappers = Synthesis.createMdcts(Setup);
        this.windows = Synthesis.createWindowBuffers(Setup);
    }

    public final int getChannels() {
        return this.setup.info.channels;
    }
}
