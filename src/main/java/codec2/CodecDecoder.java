/*
 * Decodes audio packets into 16-bit PCM for a listener. The constructor reads mode, sample rate
 * and channel count from the header. The mode picks the synthesis source held by the OutputBuffer.
 * process copies each packet into the buffer's bit reader and decodes frames through writeSamples
 * until the bits run out. It then packs the gathered output samples into little-endian bytes for
 * onSamples. A frame with a null array calls writeSamples(true) and reads no input.
 */
package codec2;

import com.quanoria.io.ByteArray;

public final class CodecDecoder extends AbstractHandler {

	private final int sampleRate;
	private final int channels;

	private OutputBuffer synth;
	
	public CodecDecoder(final ByteArray audioHeader) {
		super(4780311);
		
		final BitReader.AudioConfig config = BitReader.parseConfig(audioHeader.array, audioHeader.offset);
		
		this.sampleRate = config.sampleRate;
		this.channels = config.channels;
		
		this.synth = new OutputBuffer();
		
		switch (config.mode) {
			case 0: {
				synth.source = new LinearPredictor();
				((LinearPredictor) synth.source).init();				
			} break;
			case 1: {
				synth.source = new SpeechDecoder();
				((SpeechDecoder) synth.source).initNarrowband();
			} break;
			case 2: {
				synth.source = new SpeechDecoder();
				((SpeechDecoder) synth.source).initWideband();
			} break;
			// An unknown mode returns here, before frameSize, the sample buffers and the reader
			// are set up.
			default: {
				return;
			}
		}

		synth.source.setMuted(true);
		synth.frameSize = synth.source.getChannelCount();
		synth.channels = channels;

		// Both buffers hold two seconds of interleaved samples: 8000 Hz mono gives 16000 entries.
		synth.samples = new float[(sampleRate * channels) << 1];
		synth.output = new short[(sampleRate * channels) << 1];
		synth.outPos = 0;

		synth.reader.data = new byte[0x400];
		synth.reader.bytePos = 0;
		synth.reader.bitPos = 0;
	}

	@Override
	public final void process(final Object state, final ByteArray frame, final Listener listener) throws Exception {
		if (frame.array == null) {
			synth.writeSamples(true);
		} else {
			final BitReader2 reader = synth.reader;

			// The reader buffer only grows. Bytes past frame.length keep old data, and the loop's
			// bit count is based on frame.length alone.
			if (frame.length > reader.data.length) {
				reader.data = new byte[frame.length];
			}

			for (int i = 0; i < frame.length; i++) {
				reader.data[i] = frame.array[i + frame.offset];
			}
			
			reader.bytePos = 0;
			reader.bitPos = 0;
			
			// A packet holds one or more frames: decode until a terminator or fewer than 5 bits.
			while ((frame.length << 3) - (reader.bytePos << 3) - reader.bitPos >= 5 && synth.writeSamples(false));
		}

		// Each sample is written low byte first, then high byte, so 0x1234 becomes 0x34, 0x12.
		final byte[] pcmBuffer = new byte[synth.outPos << 1];

		if (synth.outPos > 0) {
			for (int i = 0; i < synth.outPos; i++) {
				pcmBuffer[0 + (i << 1)] = (byte)( synth.output[i] >> 0 );
				pcmBuffer[0 + (i << 1) + 1] = (byte)( synth.output[i] >> 8 );
			}
			
			// Resetting outPos makes the next call start from an empty output. An empty buffer
			// still produces an onSamples call with zero bytes.
			synth.outPos = 0;
		}

		listener.onSamples(state, sampleRate, BaseMath.convertBytes16LEToPcm(pcmBuffer, 0, pcmBuffer.length, channels));
	}
}
