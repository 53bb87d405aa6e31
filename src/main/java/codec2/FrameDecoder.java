/*
 * Decodes one compressed audio frame per call to process and passes the result to a listener as
 * 16-bit PCM. Each incoming ByteArray is queued on a ChunkInputStream that the FrameReader reads
 * from, so every header read sees the bytes queued so far. The first header fixes the channel
 * objects and the spectrum buffer kept in DecoderState. Each header's layer then picks one of
 * three decoders, each built once and reused. After the decoder's flush, the samples in the
 * spectrum buffer are packed little-endian and handed on with the frame's frequency and channel
 * count.
 */
package codec2;

import com.quanoria.io.ByteArray;
import javazoom.jl.decoder.Header;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public final class FrameDecoder extends AbstractHandler {
    /**
     * Shares the queue of chunks, so bytes added in process are what the next nextHeader call
     * reads.
     */
    private FrameReader frameReader;
    /**
     * Holds the objects kept between calls: channel data, the spectrum buffer and the lazily built
     * decoders.
     */
    private DecoderState state = new DecoderState();
    private ChunkInputStream chunks = new ChunkInputStream();

    public FrameDecoder() {
        super(3207552);
        this.frameReader = new FrameReader(this.chunks);
    }

    @Override
    public final void process(Object obj, ByteArray bytes, Listener out) throws Exception {
        // The bytes must be queued before the header is read, because the reader takes its input
        // from this queue.
        this.chunks.pending.add(bytes);
        Header header = this.frameReader.nextHeader();
        DecoderState state = this.state;
        FrameReader reader = this.frameReader;
        // Runs once per instance, so the channel objects follow the first frame's mode (mode 3
        // gives one channel, any other mode two). The channel count handed to the listener is
        // recomputed from each frame.
        if (!state.initialized) {
            int channelMode = header.mode();
            int channels = channelMode == 3 ? 1 : 2;
            if (state.spectrum == null) {
                header.frequency();
                state.spectrum = new SpectrumBuffer(channels);
            }
            ScaleTable table = state.scale;
            float[] values = new float[32];
            for (int i = 0; i < values.length; i++) {
                values[i] = ScaleTable.toFloat(table.values[i]);
            }
            state.channelA = new ChannelData(0);
            // A mono stream leaves channelB null, and the decoders receive it as null.
            if (channels == 2) {
                state.channelB = new ChannelData(1);
            }
            header.frequency();
            state.initialized = true;
        }
        int type = header.layer();
        state.spectrum.reset();
        Codec.Decoder decoder = null;
        // A decoder is created and initialised with the header of the first frame of its layer.
        // Later frames of that layer reuse it without a second init call.
        switch (type) {
            case 1:
                if (state.singleDecoder == null) {
                    state.singleDecoder = new SingleChannelDecoder();
                    state.singleDecoder.init(reader, header, state.channelA, state.channelB, state.spectrum);
                }
                decoder = state.singleDecoder;
                break;
            case 2:
                if (state.pairDecoder == null) {
                    state.pairDecoder = new ChannelPairDecoder();
                    state.pairDecoder.init(reader, header, state.channelA, state.channelB, state.spectrum);
                }
                decoder = state.pairDecoder;
                break;
            case 3:
                if (state.coupledDecoder == null) {
                    state.coupledDecoder = new CoupledDecoder(reader, header, state.channelA, state.channelB, state.spectrum);
                }
                decoder = state.coupledDecoder;
                break;
        }
        // A layer other than 1, 2 or 3 ends the call with a DecodeException before any output.
        if (decoder == null) {
            throw new DecodeException(513);
        }
        decoder.flush();
        SpectrumBuffer spectrum = (SpectrumBuffer) state.spectrum;
        // counts[0] alone sets how many samples are emitted. With zero samples there is no
        // callback and no reader reset.
        int outSamples = spectrum.counts[0];
        if (outSamples != 0) {
            // 16-bit samples written little-endian
            byte[] buffer = new byte[(outSamples * 2)];
            int spectrumIndex = 0;
            short[] buffers = spectrum.samples;
            int sample = 0;
            // Sample i fills bytes 2i and 2i+1, low byte first, so a value of 300 becomes 44 then
            // 1.
            while (sample < outSamples) {
                int nextIndex = spectrumIndex + 1;
                short value = buffers[sample];
                buffer[spectrumIndex] = (byte) value;
                sample++;
                buffer[nextIndex] = (byte) (value >> 8);
                spectrumIndex = nextIndex + 1;
            }
            this.frameReader.reset();
            out.onSamples(obj, header.frequency(), BaseMath.convertBytes16LEToPcm(buffer, 0, buffer.length, header.mode() == 3 ? 1 : 2));
        }
    }

    /**
     * Presents the queued ByteArray chunks as an InputStream in which only the bulk read returns
     * data.
     */
    final class ChunkInputStream extends InputStream {
        LinkedList<ByteArray> pending = new LinkedList<>();

        public ChunkInputStream() {
        }

        @Override
        public final long skip(long n) throws IOException {
            return 0;
        }

        @Override
        public final int read() throws IOException {
            return -1;
        }

        @Override
        public final int available() throws IOException {
            int n = 0;
            for (int i = 0; i < this.pending.size(); i++) {
                n += this.pending.get(i).length;
            }
            return n;
        }

        // Fills the buffer from offset with up to length bytes; a partly used chunk is put back at the front.
        @Override
        public final int read(byte[] bytes, int offset, int length) throws IOException {
            ByteArray chunk;
            int n = 0;
            // An empty queue ends the loop and the call returns the count so far, which is 0 if
            // nothing was queued.
            while ((chunk = this.pending.pollFirst()) != null) {
                // A negative value means the chunk fits with room to spare. For a read of 4 bytes
                // and a 7-byte chunk, overflow is 3: 4 bytes are taken and 3 are queued
                // again.
                int overflow = (chunk.length + n) - length;
                if (overflow < 0) {
                    System.arraycopy(chunk.array, chunk.offset, bytes, offset, chunk.length);
                    offset += chunk.length;
                    n += chunk.length;
                } else {
                    int taken = chunk.length - overflow;
                    System.arraycopy(chunk.array, chunk.offset, bytes, offset, taken);
                    int total = n + taken;
                    this.pending.addFirst(new ByteArray(chunk.array, chunk.offset + taken, chunk.length - taken));
                    return total;
                }
            }
            return n;
        }
    }
}
