/*
 * Decodes audio frames into 16-bit PCM for a listener through a FrameDecoder3. The format comes
 * either from explicit rate and channel values or from a header read with BitReader. In process, a
 * frame starting with the header tag rebuilds the decoder for the new format, and a frame starting
 * with the data tag is skipped. Any other frame is decoded into shorts and packed little-endian
 * into the shared pcmBuffer. That buffer is passed on together with the decoder's sample rate.
 */
package codec2;

import com.quanoria.io.ByteArray;

public final class PcmCodec extends AbstractHandler {

	private int sampleRate = 48000;
	private int channels = 2;
		
	private FrameDecoder3 frameDecoder;

	private final byte[] pcmBuffer = new byte[48000];

	public PcmCodec(final int sampleRate, final int channels) {
		super(3940899);

		this.sampleRate = sampleRate;
		this.channels = channels;
		
		// A failure here only prints the trace and leaves frameDecoder null. process then reaches
		// its catch and reports the error through onError.
		try {
			this.frameDecoder = new FrameDecoder3(this.sampleRate, this.channels);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public PcmCodec(final ByteArray data) {
		super(3940899);

		final int frameHeaderContent = BitReader.readHeader(data);
				
		this.channels = BitReader.channelsOf(frameHeaderContent);
		this.sampleRate = BitReader.sampleRateOf(frameHeaderContent);

		try {
			this.frameDecoder = new FrameDecoder3(this.sampleRate, this.channels);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void process(final Object state, final ByteArray frame, final Listener listener) throws Exception {
		if (ByteArrays.startsWithAt(frame.array, frame.offset, BitReader.HEADER_TAG)) {
			final int frameHeaderContent = BitReader.readHeader(frame);
			
			this.channels = BitReader.channelsOf(frameHeaderContent);
			this.sampleRate = BitReader.sampleRateOf(frameHeaderContent);
			
			try {
				this.frameDecoder = new FrameDecoder3(this.sampleRate, this.channels);
			} catch (Exception e) 
			{
				// A failed rebuild keeps the previous decoder and format fields for later frames.
				listener.onError(state, e);
			}
			// Header frames produce no samples.
			return;
		}

		if (ByteArrays.startsWithAt(frame.array, frame.offset, BitReader.DATA_TAG)) {
			return;
		}
		
		try {
			final FrameDecoder3 decoder = frameDecoder;
			// Math.min(16000, 5760) is always 5760 samples per channel.
			final short[] samples = new short[Math.min(16000, 5760) * decoder.channels];
			final int read = decoder.decode(frame.array, frame.offset, frame.length, samples);
	
			// The loop packs every slot, but only read × channels × 2 bytes are passed on. The
			// 48000-byte pcmBuffer fits 5760 samples for up to four channels.
			for (int i = 0, index = 0; i < samples.length; i++) {
				pcmBuffer[index++] = (byte) samples[i];
				pcmBuffer[index++] = (byte) (samples[i] >> 8);
			}
			
			listener.onSamples(state, decoder.getSampleRate(), BaseMath.convertBytes16LEToPcm(pcmBuffer, 0, read * decoder.channels << 1, decoder.channels));
		} catch (Exception e) {
			listener.onError(state, e);
		}
	}
}
