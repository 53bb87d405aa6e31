/*
 * Decodes one coded picture per decode call into a ring of frame buffers and hands the finished
 * planes to a sink. Each call reads the picture-type word and size code, then reallocates the
 * buffers if the 16-aligned size changed. It then parses every macroblock into pendingCoeffs and
 * reconstructs either intra or inter from the previous ring slot. frameIndex2 carries over between
 * calls, so pictures must arrive in stream order on one instance.
 */
package codec2;

import bitstream.BitReader;
import com.quanoria.io.ByteArray;

import java.util.ArrayList;
import java.util.List;

public final class PictureDecoder extends MpegCodec {
  /**
   * The number of frame buffers in the ring.
   */
  private int refFrameCount = 4;
  private byte[][][] frameBuffers = null;
  private int frameIndex2 = 0;
  private PictureHeader2 picHeader = null;
  private List<Block> pendingCoeffs = null;
  private int widthMbs = 0;
  private int heightMbs = 0;
  /**
   * A 64-entry scratch array reused for every block of every picture.
   */
  private final int[] blockCoeffs = new int[64];
  /**
   * These are reused for every inter picture; their sides are 17 and 9, one more than 16 and 8.
   */
  private final byte[] scratchA = new byte[17*17];
  private final byte[] scratchB = new byte[9*9];

  public PictureDecoder() {
    this((byte) 0);
  }

  /**
   * The byte argument is ignored.
   */
  private PictureDecoder(final byte unused) {
    refFrameCount = 4;
  }

  public final int getTrackCount() {
    return 18837175;
  }

  @Override
  public final void decode(final Object target, final ByteArray data, final MediaSink.Listener consumer) throws Exception {
    BitReader reader = new MsbBitReader(data);
    MediaSink.Listener outputTarget = new MpegCodec.FrameSink(consumer);

    reader.getTrackOffset(22);
    reader.getTrackOffset(8);
    // The results of the two calls above are discarded; this call supplies the picture-type word
    // passed to PictureHeader2.
    final int pictureType = reader.getTrackOffset(13);
    final int sizeCode = reader.getTrackOffset(5);
    // Bit 0, the same bit that later makes the structure switch throw.
    final boolean flag1 = MpegTables.hasFlag1(pictureType);
    int extension = reader.getCount();
    if (extension != 0) {
      reader.getTrackOffset(2);
    }

    if (flag1) {
      reader.getTrackOffset(3);
    }

    if (flag1) {
      reader.getTrackOffset(2);
    }

    BitStreamUtil.readBytesWhileBitSet(reader);
    PictureHeader2 header = new PictureHeader2(pictureType, sizeCode, extension);

    // Reallocate the frame buffers whenever the padded picture size changes
    if (picHeader == null || heightMbs != MpegTables.roundUpTo16(header.height) || widthMbs != MpegTables.roundUpTo16(header.width)) {
      picHeader = header;
      heightMbs = MpegTables.roundUpTo16(header.height);
      widthMbs = MpegTables.roundUpTo16(header.width);
      // Sized for one entry per 16x16 macroblock plus one, e.g. 176 x 144 gives 99 + 1 = 100;
      // extra GobHeader entries just grow the list.
      pendingCoeffs = new ArrayList<Block>(widthMbs * heightMbs / 256 + 1);
      frameBuffers = BaseMath.allocPlanes(refFrameCount, widthMbs, heightMbs);
    }

    // The list is emptied first, so blocks from an earlier picture are never decoded again.
    pendingCoeffs.clear();
    readHeaderExtras(reader, header, pendingCoeffs);

    // Ring slot for this picture, e.g. frameIndex2 5 with 4 buffers gives 1.
    int bufferIndex = frameIndex2 % frameBuffers.length;
    byte[][] current = frameBuffers[bufferIndex];

    switch(MpegTables.getPictureStructure(header.pictureType)) {
    case 0:
      BaseMath.decodeIntra(current, widthMbs, header.flags, pendingCoeffs, blockCoeffs);
      break;
    case 1:
      // Adding the length keeps the index non-negative, e.g. frameIndex2 0 gives (0 - 1 + 4) % 4 =
      // 3.
      int previousIndex = (frameIndex2 - 1 + frameBuffers.length) % frameBuffers.length;
      byte[][] previous = frameBuffers[previousIndex];
      BaseMath.decodeInter(current, previous, widthMbs, heightMbs, header.flags, MpegTables.hasFlag8(header.pictureType), pendingCoeffs, blockCoeffs, scratchA, scratchB);
      break;
    default:
      // Structure 2 throws after parsing, so frameIndex2 is not advanced.
      throw new Exception("Unsupported picture type " + MpegTables.getPictureStructure(header.pictureType));
    }

    pendingCoeffs.clear();
    // The sink gets the ring buffer itself, which is written over once the ring wraps after
    // refFrameCount more pictures.
    outputTarget.onFrames(target, widthMbs, heightMbs, current);
    frameIndex2++;
  }

  // H.263: the macroblocks of a picture, one GobHeader before each row that has a GOB header.
  private static void readHeaderExtras(bitstream.BitReader r, PictureHeader2 header, List<Block> blocks) {
    int width = MpegTables.roundUpTo16(header.width);
    int height = MpegTables.roundUpTo16(header.height);
    // Uses the unrounded height, e.g. 576 gives 2, so headers are looked for on every second row.
    int rowsPerGob = header.height <= 400 ? 1 : (header.height <= 800 ? 2 : 4);
    // One sequence header serves every macroblock of the picture, built from the rounded size, the
    // structure and the header flags.
    SequenceHeader seq = new SequenceHeader(0, width, height, MpegTables.getPictureStructure(header.pictureType), header.flags);
    for (int y = 0; y < height; y += 16) {
        // Row 0 is never checked; later rows are checked when their row number (y / 16) is a
        // multiple of rowsPerGob.
        if (y > 0 && (y >> 4) % rowsPerGob == 0) {
            // The count of bits left modulo 8. They are skipped only when a 17-bit value of 1
            // follows, that is, sixteen zero bits and then a one.
            int stuffing = r.bitsRemaining() & 7;
            if (r.bitsRemaining() >= stuffing + 17 && r.peekBits(stuffing + 17) == 1) {
                r.skipBits(stuffing);
            }
            // When the marker is absent no GobHeader is added and parsing goes on straight into
            // the macroblocks.
            if (r.bitsRemaining() >= 17 && r.peekBits(17) == 1) {
                r.skipBits(17);
                r.readBits(5);
                if (header.cpm != 0) {
                    r.readBits(2);
                }
                r.readBits(2);
                // Only the final 5-bit field is kept, paired with the row's y; the 5-bit field and
                // the 2-bit fields read before it are discarded.
                blocks.add(new GobHeader(y, r.readBits(5)));
            }
        }
        for (int x = 0; x < width; x += 16) {
            // A fresh pool for each macroblock: the pool's groups are reused on every call.
            blocks.add(Mpeg4Parser.parseBlock(r, seq, x, y, new SliceBufferPool()));
        }
    }
  }
}
