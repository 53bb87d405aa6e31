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
				synth.source = new LayerOneCore();
				((LayerOneCore) synth.source).init();				
			} break;
			case 1: {
				synth.source = new SpeechDecoder();
				((SpeechDecoder) synth.source).initNarrowband();
			} break;
			case 2: {
				synth.source = new SpeechDecoder();
				((SpeechDecoder) synth.source).initWideband();
			} break;
			default: {
				return;
			}
		}

		synth.source.setMuted(true);
		synth.frameSize = synth.source.getFrameSize();
		synth.channels = channels;

		synth.samples = new float[(sampleRate * channels) << 1];
		synth.output = new short[(sampleRate * channels) << 1];
		synth.outPos = 0;

		synth.reader.data = new byte[0x400];
		synth.reader.readPos = 0;
		synth.reader.writePos = 0;
	}

	@Override
	public final void process(final Object state, final ByteArray frame, final Listener listener) throws Exception {
		if (frame.array == null) {
			synth.writeSamples(true);
		} else {
			final InputBuffer reader = synth.reader;

			if (frame.length > reader.data.length) {
				reader.data = new byte[frame.length];
			}

			for (int i = 0; i < frame.length; i++) {
				reader.data[i] = frame.array[i + frame.offset];
			}
			
			reader.readPos = 0;
			reader.writePos = 0;
			
			synth.writeSamples(false);
		}

		final byte[] pcmBuffer = new byte[synth.outPos << 1];

		if (synth.outPos > 0) {
			for (int i = 0; i < synth.outPos; i++) {
				pcmBuffer[0 + (i << 1)] = (byte)( synth.output[i] >> 0 );
				pcmBuffer[0 + (i << 1) + 1] = (byte)( synth.output[i] >> 8 );
			}
			
			synth.outPos = 0;
		}

		final ByteArray pcm = BaseMath.wrapPcm(pcmBuffer, 0, pcmBuffer.length, channels);		
		listener.acceptData(state, sampleRate, pcm);
	}
}
