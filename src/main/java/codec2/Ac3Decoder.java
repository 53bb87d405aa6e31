/*
 * Decodes one compressed audio frame per call into six blocks of 256 samples per channel and hands
 * the 1536-sample run to the sink. The header fields are read bit by bit from byte 5 onward. Then,
 * for each block, BlockParser reads the side information and CoeffReader decodes exponents and bit
 * allocation. BlockParser reads the coefficients, gain, decoupling and rematrixing are applied,
 * and the transform output is overlap-added into the inherited context buffer. blockReader and
 * mantissaReader keep state between blocks and frames, so the frames of one stream are expected to
 * pass through one instance in order.
 */
package codec2;

import com.quanoria.io.ByteArray;

import bitstream.BitReader;

import java.util.Arrays;

public final class Ac3Decoder extends AbstractHandler {
    private final BlockParser blockReader = new BlockParser();
    private final CoeffReader mantissaReader = new CoeffReader();
    private final float[][] samples = new float[6][512];

    public Ac3Decoder() {
        super(0x2dc0);
    }

    @Override
    public final void process(Object owner, ByteArray array, MediaSink.Listener sink) 
			throws Exception {
        // The top two bits of header byte 4 give a code from 0 to 3. It indexes codec.Header and
        // is passed to the bit allocation as the sample-rate selector.
        int sampleRateCode = array.array[array.offset + 4] >> 6 & 3;
        BinaryIo.readShortBE(array.array, array.offset + array.length - 2);

        // The bit reader leaves out the 5 leading header bytes and the 2 trailing bytes, so a
        // 100-byte frame exposes 93 bytes.
        BitReader frame = codec2.BitReader.forBytes(array.array, array.offset + 5, array.length - 7);
		
        BitReader reader = frame;
		BitReader stream = reader;
        int bsid = stream.readBits(5);
        stream.readBits(3);

        int acmod = stream.readBits(3);
		// Modes 0 and 1 read no 2-bit field, modes 2, 3, 4 and 6 read one, and modes 5 and 7 read
		// two. Each field must be consumed to keep the later reads aligned.
		switch (acmod) {
			case 0x02:
				stream.readBits(2);
				break;
			case 0x03:
				stream.readBits(2);
				break;
			case 0x04:
				stream.readBits(2);
				break;
			case 0x06:
				stream.readBits(2);
				break;
			case 0x05:
				stream.readBits(2);
				stream.readBits(2);
				break;
			case 0x07:
				stream.readBits(2);
				stream.readBits(2);
				break;
		}
		// LFE channel present
        boolean lfe = stream.readBit() != 0; 
        ArrayOps.skipChannelInfo(stream);
		
        if (acmod == 0) {
            ArrayOps.skipChannelInfo(stream);
        }
        stream.readBit();
        stream.readBit();
		ArrayOps.skipOptional(stream, 14);
		ArrayOps.skipOptional(stream, 14);
		
        if (stream.readBit() != 0) {
			int addbsil = stream.readBits(6);
          	ArrayOps.skipValues(stream, addbsil + 1);
        }
		FrameInfo frameInfo = new FrameInfo(bsid, acmod, lfe); 

        // Only bsid values above 8 shift: bsid 10 gives shift 2, so a table entry of 1000 yields
        // 250 samples, while any bsid of 8 or less gives 0.
        int shift = Math.max(0, frameInfo.bsid - 8);
        int bandCount = frameInfo.getBandCount();

        int channelCount = bandCount + (frameInfo.lfe ? 1 : 0);
        int sampleCount = codec.Header[sampleRateCode] >> shift;
        if (context.reset(channelCount, 2 * sampleCount)) {
            context.writePos = 256;
        }

        // The buffer wraps before a frame rather than inside it, so the frame's samples stay in one run.
        if (context.writePos + 1536 >= context.overlap) {
            final com.quanoria.io.FloatArray[] tail = context.toFloatArrays(context.writePos - 256, 256);
            final float[][] kept = new float[tail.length][];
            for (int c = 0; c < tail.length; c++) {
                kept[c] = Arrays.copyOfRange(tail[c].array, tail[c].offset, tail[c].offset + 256);
            }
            context.writePos = 0;
            context.copyIn(kept, 0, 256);
            context.writePos = 256;
        }
        // The output run starts 256 samples before the write position, which are the 256 samples
        // carried across the wrap above.
        int m = context.writePos - 256;
        
        for (int n = 0; n < 6; n++) {
            float[][] coeffs = new float[6][256];
     		AudioBlock block = blockReader.parseBlock(stream, frameInfo);
     		 
            mantissaReader.readExponents(block, bandCount, frameInfo.lfe, blockReader.groupCounts);
			mantissaReader.readMantissas(sampleRateCode, shift, block, bandCount, frameInfo.lfe, blockReader.coeffCounts);
            blockReader.readSamples(coeffs, stream, block, bandCount, frameInfo.lfe, mantissaReader);
            // Dynamic range gain: a signed 3-bit shift and a 5-bit mantissa (1.mmmmm); channel 2 of
            // dual mono has its own.
            for (int ch = 0; ch < channelCount; ch++) {
                // The byte cast sign-extends. 0x20 gives 2^1 × 32/32 = 2.0, 0xE0 becomes -32 and
                // gives 0.5, and 0 gives 1.0. Every channel except channel 1 in mode 0 uses
                // dynRange.
                final int range = (byte) (frameInfo.acmod == 0 && ch == 1 ? block.dynRange2 : block.dynRange);
                final float gain = (float) (Math.pow(2.0, range >> 5) * ((range & 0x1f) | 0x20) / 32.0);
                FloatArrays.multiply(coeffs[ch], gain);
            }
            if (block.cplStrategyPresent) {
                ArrayOps.decouple(coeffs, block, bandCount, frameInfo.acmod == 2);
            }
            if (frameInfo.acmod == 2) {
                ArrayOps.rematrix(coeffs, block.rematrixFlags, block.rematrixCount,
                        Math.min(blockReader.coeffCounts[0], blockReader.coeffCounts[1]));
            }
            mantissaReader.dequantize(samples, coeffs, channelCount);
            context.overlapAdd(samples, 256);
        }
        sink.onSamples(owner, sampleCount, context.toFloatArrays(m, 1536));

    }
}
