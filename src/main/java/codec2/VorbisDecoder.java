/*
 * Decodes compressed audio frames through the process hook. Configuration comes either from a
 * config buffer given to the constructor or from each ADTS header, and every raw block is parsed
 * by ArrayOps.decodeRawBlock into OutputChannel. OutputChannel stores parsed elements in a grid
 * keyed by element type and instance. When flushBuffers is called, it decodes those elements into
 * SpectrumDecoder channel slots according to the channel layout, scales them and overlap-adds them
 * through context. It then passes the samples to the sink, mixed down to two channels when there
 * are more.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;

/**
 * Advanced Audio Coding decoder.
 */
public final class VorbisDecoder extends AbstractHandler {

    /**
     * Shared by the constructor, process and OutputChannel; configure reshapes it, and its
     * spectrum arrays feed the overlap-add.
     */
    private final SpectrumDecoder state = new SpectrumDecoder();
    private final OutputChannel output = new OutputChannel();

    public VorbisDecoder() {
        super(3210752);
    }

    public VorbisDecoder(final ByteArray soundaudioSpecificConfig) {
        this();
        // With a null config nothing is set up here, and only ADTS frames configure themselves in
        // process.
        if (soundaudioSpecificConfig != null) {
            final bitstream.BitReader reader = BitReader.forBytes(
                    soundaudioSpecificConfig.array, soundaudioSpecificConfig.offset, soundaudioSpecificConfig.length);

            // The first field uses 31 as an escape, replaced by 32 plus a further read; the second
            // uses 15 as an escape to an explicit 24-wide value, following the AAC
            // AudioSpecificConfig layout.
            int i = reader.getTrackOffset(5);
            if (i == 31)
                i = 32 + reader.getTrackOffset(6);
            int scale = reader.getTrackOffset(4);
            if (scale == 15)
                scale = reader.getTrackOffset(24);
            final int channels = reader.getTrackOffset(4);
            final int flag2 = reader.getCount();

            // The first field is passed one lower; context is then sized from CHANNEL_COUNTS for
            // the resulting bandIndex and from twice state.scale.
            state.configure(i - 1, scale, channels, flag2);
            context.reset(TableConstants.CHANNEL_COUNTS[state.bandIndex], 2 * state.scale);
        }
    }

    @Override
    protected final void process(final Object payload, final ByteArray data,
            final MediaSink.Listener channel) throws Exception {
        // owner and sink must be set before any block is decoded, because flushBuffers sends
        // samples through them.
        output.owner = payload;
        output.sink = channel;

        // Clear the element grid
        for (int i = 0; i < output.grid.length; i++) {
            final BaseFrame[] row = output.grid[i];
            for (int j = 0; j < row.length; j++) {
                row[j] = null;
            }
        }

        // Check syncword
        if ((BinaryIo.readShortBE(data.array, data.offset)
                >> 4) == 4095) {
            // ADTS frame
            final bitstream.BitReader reader = BitReader.forArray(data);
            final AdtsHeader header = ArrayOps.readAdtsHeader(reader);

            // Every ADTS frame reconfigures state and resets context from its own header, then
            // decodes rawBlocks+1 raw blocks from the same reader.
            output.decoder().state.configure(header.profile,
                    header.sampleRateIndex, header.channelConfig, 0);
            context.reset(TableConstants.CHANNEL_COUNTS[state.bandIndex], 2 * state.scale);
            final int blocks = header.rawBlocks + 1;
            for (int i = 0; i < blocks; i++) {
                ArrayOps.decodeRawBlock(reader, output);
            }
        } else {
            // Raw AAC frame
            final bitstream.BitReader reader = BitReader.forArray(data);

            // A raw frame has no header and uses whatever setup the constructor made.
            ArrayOps.decodeRawBlock(reader, output);
        }
    }

    final class OutputChannel implements MediaSink.Listener {

        /**
         * Indexed by frameType and frameParam, so types must stay below 6 and params below 16.
         */
        final BaseFrame[][] grid = new BaseFrame[6][16];

        MediaSink.Listener sink = null;

        Object owner = null;

        /**
         * Stays -1 until the first flush; after that it holds the previous frame's length for the
         * overlap.
         */
        private int prevLength = -1;

        public OutputChannel() {}

        @Override
        public final int getSampleRate() {
            return output.decoder().state.tableIndex;
        }

        @Override
        public final void setFormat(final SingleBlock frame) {
            grid[frame.frameType][frame.frameParam] = frame;
        }

        @Override
        public final void setOptions(final TableFrame frame) {
            grid[frame.frameType][frame.frameParam] = frame;
        }

        @Override
        public final void setLayout(final ShortFrame frame) {
            grid[frame.frameType][frame.frameParam] = frame;
        }

        @Override
        public final void setFilter(final ElementBlock frame) {
            grid[frame.frameType][frame.frameParam] = frame;
        }

        @Override
        public final void setCodec(final LongFrame frame) {
            grid[frame.frameType][frame.frameParam] = frame;
        }

        @Override
        public final void setSettings(final EndBlock frame) {
            grid[frame.frameType][frame.frameParam] = frame;
        }

        @Override
        public final void setMetadata(final RawFrame frame) {
            // Metadata frames go straight to SpectrumDecoder.flush instead of into the grid.
            SpectrumDecoder.flush(frame);
        }

        @Override
        public final void flushBuffers() {
            final SpectrumDecoder p = output.decoder().state;
            // Cleared here; if decoding below sets it again, the spectrum is still scaled but no
            // samples are sent for this flush.
            p.stateChanged = false;

            final BaseFrame[][] frames = grid;

            // bandIndex selects the layout: single elements come from row 0, pair elements from
            // row 1 and the row 3 element goes through decodeChannelPair. findNonNull searches
            // from a start param, later elements of the same row are searched past the previous
            // one's param, and each element fills a fixed output slot.
            switch (p.bandIndex) {
            case 1: {
                final BaseFrame x = SpectrumDecoder.findNonNull(frames[0],
                        0);
                if (x != null)
                    p.decodeSingleChannel(0, (SingleBlock) x);
                break;
            }
            case 2: {
                final BaseFrame x = SpectrumDecoder.findNonNull(frames[1],
                        0);
                if (x != null)
                    p.applyStereo(0, (TableFrame) x);
                break;
            }
            case 3: {
                final BaseFrame x = SpectrumDecoder.findNonNull(frames[0],
                        0);
                if (x != null)
                    p.decodeSingleChannel(0, (SingleBlock) x);

                final BaseFrame y = SpectrumDecoder.findNonNull(frames[1],
                        0);
                if (y != null)
                    p.applyStereo(1, (TableFrame) y);

                break;
            }
            case 4: {
                final BaseFrame x = SpectrumDecoder.findNonNull(frames[0],
                        0);
                if (x != null)
                    p.decodeSingleChannel(0, (SingleBlock) x);

                final BaseFrame y = SpectrumDecoder.findNonNull(frames[1],
                        0);
                if (y != null)
                    p.applyStereo(1, (TableFrame) y);

                // The second single element is searched for only past the first one, and is
                // skipped when the first is absent.
                final BaseFrame z = x == null ? null : SpectrumDecoder.findNonNull(frames[0],
                        x.frameParam + 1);
                if (z != null)
                    p.decodeSingleChannel(3, (SingleBlock) z);
                break;
            }
            case 5: {
                final BaseFrame x = SpectrumDecoder.findNonNull(frames[0],
                        0);
                if (x != null)
                    p.decodeSingleChannel(0, (SingleBlock) x);

                final BaseFrame y = SpectrumDecoder.findNonNull(frames[1],
                        0);
                if (y != null)
                    p.applyStereo(1, (TableFrame) y);

                final BaseFrame z = y == null ? null : SpectrumDecoder.findNonNull(frames[1],
                        y.frameParam + 1);
                if (z != null)
                    p.applyStereo(3, (TableFrame) z);
                break;
            }
            case 6: {
                final BaseFrame x = SpectrumDecoder.findNonNull(frames[0],
                        0);
                if (x != null)
                    p.decodeSingleChannel(0, (SingleBlock) x);

                final BaseFrame y = SpectrumDecoder.findNonNull(frames[1],
                        0);
                if (y != null)
                    p.applyStereo(1, (TableFrame) y);

                final BaseFrame z = y == null ? null : SpectrumDecoder.findNonNull(frames[1],
                        y.frameParam + 1);
                if (z != null)
                    p.applyStereo(3, (TableFrame) z);

                final BaseFrame u = SpectrumDecoder.findNonNull(frames[3],
                        0);
                if (u != null)
                    p.decodeChannelPair(5, (ElementBlock) u);
                break;
            }
            case 7: {
                final BaseFrame x = SpectrumDecoder.findNonNull(frames[0],
                        0);
                if (x != null)
                    p.decodeSingleChannel(0, (SingleBlock) x);

                final BaseFrame y = SpectrumDecoder.findNonNull(frames[1],
                        0);
                if (y != null)
                    p.applyStereo(1, (TableFrame) y);

                final BaseFrame z = y == null ? null : SpectrumDecoder.findNonNull(frames[1],
                        y.frameParam + 1);
                if (z != null)
                    p.applyStereo(3, (TableFrame) z);

                final BaseFrame w = z == null ? null : SpectrumDecoder.findNonNull(frames[1],
                        z.frameParam + 1);
                if (w != null)
                    p.applyStereo(5, (TableFrame) w);

                final BaseFrame u = SpectrumDecoder.findNonNull(frames[3],
                        0);
                if (u != null)
                    p.decodeChannelPair(7, (ElementBlock) u);

                break;
            }
            default:
                break;
            }

            // Every channel is scaled by PCM16_SCALE before the stateChanged test.
            for (int i = 0; i < p.spectrum.length; i++)
                FloatArrays.multiply(p.spectrum[i], SpectrumDecoder.PCM16_SCALE);

            final float[][] channels = p.spectrum;
            if (p.stateChanged)
                return;

            // Overlap-add
            final int L = channels[0].length;
            // On the first frame, writePos starts at the frame length.
            if (prevLength < 0) {
                prevLength = L;
                context.writePos = prevLength;
            }
            // start reaches back half the previous length and count is a quarter of both lengths;
            // for example, 2048 and 2048 give start writePos-1024 and count 1024.
            final int start = context.writePos - (prevLength >> 1);
            final int count = prevLength + L >> 2;

            context.overlapAdd(channels, count);

            sink.onSamples(owner, p.scale,
                    downmixStereo(context.toFloatArrays(start, count)));

            // Kept so the next frame's offsets follow any change in length.
            prevLength = L;
        }

        /**
         * Mono and stereo pass through unchanged. Wider input is mixed into two outputs as
         * out[a][i] = sum over c of in[c][i] * cosTable[a][c], so cosTable needs two rows at least
         * as long as the channel count.
         */
        private final FloatArray[] downmixStereo(final FloatArray[] in) {
            if (in.length <= 2)
                return in;

            final FloatArray[] out = { new FloatArray(new float[in[0].length]),
                    new FloatArray(new float[in[0].length]) };

            final float[][] coeffs = decoder().state.cosTable;
            for (int a = 0; a < 2; a++) {
                final FloatArray outF_a = out[a];
                final float[] coeffs_a = coeffs[a];

                for (int i = 0, n = out[0].length; i < n; i++) {
                    float s = 0;
                    for (int c = 0; c < in.length; c++) {
                        final FloatArray inF_c = in[c];
                        s += inF_c.array[inF_c.offset + i] * coeffs_a[c];
                    }
                    outF_a.array[outF_a.offset + i] = s;
                }
            }

            return out;
        }

        /**
         * Gives the nested class access to the enclosing decoder's state.
         */
        private final VorbisDecoder decoder() {
            return VorbisDecoder.this;
        }
    }
}
