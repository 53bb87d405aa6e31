/*
 * Decodes QuickTime Animation RLE frames into one ARGB pixel array that persists across calls.
 * Each decode call parses an optional line range, then per line a skip byte and run-length codes
 * that either repeat one pixel group or copy literal pixels. readPixel converts each stored pixel
 * to ARGB according to the depth. The same array goes to the listener every time, so pixels a
 * frame does not touch keep their previous colour.
 */
package codec2;

import com.quanoria.io.ByteArray;

/**
 * QuickTime Animation (RLE) video.
 */
public final class RawImageCodec {

    private RawImageCodec() {
    }

    /**
     * Decodes QuickTime Animation frames of 16 (RGB555), 24 (RGB), 32 (ARGB) or 40 (grey) bits
     * into ARGB. Each frame changes the previous one in place; lines outside the frame's range
     * and skipped pixels keep their colour.
     */
    public static final class Decoder extends MpegCodec {
        private final int width;
        private final int height;
        private final int depth;
        private final int[] pixels;

        public Decoder(final int width, final int height, final int depth) {
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.pixels = new int[width * height];
            // Before the first frame every pixel is opaque black.
            java.util.Arrays.fill(this.pixels, 0xFF000000);
        }

        @Override
        public final int getTrackCount() {
            return 21041860;
        }

        @Override
        public final void decode(final Object tag, final ByteArray data, final Listener listener) throws Exception {
            // A frame shorter than 8 bytes changes nothing.
            if (data.length >= 8) {
                final byte[] in = data.array;
                // The 4-byte chunk size comes first, then the 2-byte header.
                int pos = data.offset + 4;
                final int header = BinaryIo.readShortBE(in, pos);
                pos += 2;
                int line = 0;
                int lines = this.height;
                if ((header & 8) != 0) {
                    line = BinaryIo.readShortBE(in, pos);
                    lines = BinaryIo.readShortBE(in, pos + 4);
                    pos += 8;
                }
                // Grey pixels come in groups of 4.
                final int group = this.depth == 40 ? 4 : 1;
                final int end = data.offset + data.length;
                for (; lines > 0 && line < this.height && pos < end; lines--, line++) {
                    // The skip byte counts from 1, so 1 starts at column 0 and 5 skips 4 groups,
                    // which is 4 pixels at most depths or 16 grey pixels.
                    int x = line * this.width + ((in[pos++] & 255) - 1) * group;
                    int code;
                    // The code byte is signed, so 0xFF reads as -1 and ends the line.
                    while (pos < end && (code = in[pos++]) != -1) {
                        if (code == 0) {
                            // Code 0 carries a further skip byte, with the same minus-one counting
                            // as the line start.
                            x += ((in[pos++] & 255) - 1) * group;
                        } else if (code < 0) {
                            // A negative code reads one group and repeats it -code times. For
                            // example, -3 at 24 bits reads 3 bytes and writes that pixel three
                            // times.
                            final int[] run = new int[group];
                            for (int i = 0; i < group; i++) {
                                pos = readPixel(in, pos, run, i);
                            }
                            for (int n = -code; n > 0; n--) {
                                for (int i = 0; i < group; i++) {
                                    this.pixels[x++] = run[i];
                                }
                            }
                        } else {
                            // A positive code copies code groups of literal pixels, e.g. code 2 at
                            // depth 40 reads 8 grey bytes.
                            for (int n = code * group; n > 0; n--) {
                                pos = readPixel(in, pos, this.pixels, x++);
                            }
                        }
                    }
                }
            }
            // Also runs for frames shorter than 8 bytes, which re-emit the previous picture
            // unchanged.
            listener.onData(new VideoFrame3(this.width, this.height, this.pixels, tag));
        }

        /** Reads one pixel of the frame's depth into out[index] and answers the next position. */
        private int readPixel(final byte[] in, final int pos, final int[] out, final int index) {
            switch (this.depth) {
                case 16: {
                    final int v = BinaryIo.readShortBE(in, pos);
                    final int r = (v >> 10) & 31, g = (v >> 5) & 31, b = v & 31;
                    // Each 5-bit channel widens to 8 bits by repeating its top bits, e.g. 31 gives
                    // 255 and 16 gives 128 | 4 = 132.
                    out[index] = 0xFF000000 | ((r << 3 | r >> 2) << 16) | ((g << 3 | g >> 2) << 8) | (b << 3 | b >> 2);
                    return pos + 2;
                }
                case 32: {
                    // The stored alpha is passed through as read.
                    out[index] = BinaryIo.readIntBE(in, pos);
                    return pos + 4;
                }
                case 40: {
                    // QuickTime's grey has 0xFF as black
                    final int v = ~in[pos] & 255;
                    out[index] = 0xFF000000 | (v << 16) | (v << 8) | v;
                    return pos + 1;
                }
                default: {
                    // 24-bit pixels, and any other depth, are read as 3-byte RGB with alpha forced
                    // to opaque.
                    out[index] = 0xFF000000 | BinaryIo.readMediumBE(in, pos);
                    return pos + 3;
                }
            }
        }
    }
}
