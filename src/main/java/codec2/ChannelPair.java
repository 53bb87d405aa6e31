/*
 * Pairs two channel states with one shared DeltaState window and three counters; the constructor
 * fills both slots, so neither is ever null.
 */
package codec2;

public final class ChannelPair {

    ChannelPair() {
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new ChannelState2();
        }

    }

    public final ChannelState2[] channels = new ChannelState2[2];

    public final DeltaState window = new DeltaState();

    public int index = 0;

    public int count = 0;

    public int offset = 0;
}
