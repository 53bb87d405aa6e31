/*
 * Decodes one compressed picture per decode call and passes the cropped planes to a listener. The
 * header supplies the picture size, frame type and quantizer. Plane buffers and vector rows are
 * reallocated when the size after MpegTables.roundUpTo16 changes. parseFrameSlices then reads
 * macroblocks in raster order and feeds each one to an IntraFrameSink or InterFrameSink. Those
 * sinks reconstruct the picture with the decoder's shared scratch arrays and vector rows, and emit
 * it on the last macroblock. The frame counters persist across calls, so an intra picture must
 * arrive before any inter picture.
 */
package codec2;

import com.quanoria.io.ByteArray;

public final class VideoDecoder extends MpegCodec {
  
  /**
   * Ring of pictures written by frame types 0 and 1 and indexed by frameCounter modulo its length.
   * Inter frames read the slot before the current count.
   */
  private byte[][][] refBuffers = null;
  /**
   * Output of frame type 2, cycled by altFrameCounter. Nothing in this class reads these pictures
   * as a reference.
   */
  private byte[][][] prevBuffers = null;
  private int frameCounter = 0;
  private int altFrameCounter = 0;
  private SequenceHeader seqHeader = null;
  /**
   * Entry [0] is the macroblock row above and entry [1] the current row, with one padding entry at
   * each end, because column = x / 16 + 1.
   */
  private MotionVector[][] mvRows = null;
  /**
   * Quadrant vectors in the same layout. A null entry makes the predictors fall back to mvRows.
   */
  private MotionVector[][][] mvHistory = null;
  private int width = 0;
  private int height = 0;
  private final int[] coeffScratch = new int[64];
  /**
   * These hold the 17x17 luma and 9x9 chroma gather areas for blocks at the picture edge, and
   * coeffScratch holds one 8x8 block.
   */
  private final byte[] lumaScratch = new byte[289];
  private final byte[] chromaScratch = new byte[81];
  private final SliceBufferPool workspace = new SliceBufferPool();
  
  public VideoDecoder() {
    this((byte) 0);
  }
  
  private VideoDecoder(byte unused) {}
  
  public final int getTrackCount() {
    return 21720759;
  }
  
  @Override
  public final void decode(Object sourceTag, ByteArray data, MediaSink.Listener frameSink) throws Exception {
    MsbBitReader reader = new MsbBitReader(data);
    MpegCodec.FrameSink outputWrapper = new MpegCodec.FrameSink(frameSink);
    reader.getTrackOffset(17);
    int aspectRatio = reader.getTrackOffset(5);
    reader.getTrackOffset(8);
    
    // Picture size: explicit 8- or 16-bit dimensions, or one of the predefined formats.
    int sizeCode = reader.getTrackOffset(3);
    int frameWidth = 0;
    int frameHeight = 0;
    // Case 1 example: widthHi 1 and widthLo 64 give 320. An unknown code, or an explicit size of
    // 0, leaves a size at 0 and reaches the exception below.
    switch (sizeCode) {
      case 0: 
        frameWidth = reader.getCursor();
        frameHeight = reader.getCursor();
        break;
      case 1: 
        int widthHi = reader.getCursor();
        int widthLo = reader.getCursor();
        int heightHi = reader.getCursor();
        int heightLo = reader.getCursor();
        
        frameWidth = (widthHi << 8) + widthLo;
        frameHeight = (heightHi << 8) + heightLo;
        break;
      case 2: 
        frameWidth = 352;
        frameHeight = 288;
        break;
      case 3: 
        frameWidth = 176;
        frameHeight = 144;
        break;
      case 4: 
        frameWidth = 128;
        frameHeight = 96;
        break;
      case 5: 
        frameWidth = 320;
        frameHeight = 240;
        break;
      case 6: 
        frameWidth = 160;
        frameHeight = 120;
        break;
    } 
    if (frameWidth <= 0 || frameHeight <= 0) {
      throw new IllegalArgumentException("Unsupported picture size: " + frameWidth + "x" + frameHeight);
    }
    int frameType = reader.getTrackOffset(2);
    // Only type 0 can pass while the counter is still 0, so an inter picture before the first
    // intra picture is rejected.
    if (frameType != 0 && this.frameCounter == 0) {
      throw new IllegalArgumentException("Inter frame without reference frame");
    }
    reader.getCount();
    int quant = reader.getTrackOffset(5);
    BitStreamUtil.readBytesWhileBitSet(reader);
    
    SequenceHeader seq = new SequenceHeader(aspectRatio, frameWidth, frameHeight, frameType, quant);
    // New buffers replace the old ones only when the padded width or height changes; earlier
    // pictures then no longer serve as references.
    if (this.seqHeader == null || this.height != MpegTables.roundUpTo16(seq.height) || this.width != MpegTables.roundUpTo16(seq.width)) {
      this.width = MpegTables.roundUpTo16(seq.width);
      this.height = MpegTables.roundUpTo16(seq.height);
      this.mvRows = new MotionVector[2][this.width / 16 + 2];
      this.mvHistory = new MotionVector[2][this.width / 16 + 2][];
      this.refBuffers = BaseMath.allocPlanes(3, this.width, this.height);
      this.prevBuffers = BaseMath.allocPlanes(3, this.width, this.height);
    } 
    // the picture's own size, which may change within the same macroblocks
    this.seqHeader = seq;
    BlockSink sink = null;
    
    switch (seq.frameType) {
      case 0:
        sink = new IntraFrameSink(sourceTag, seq, this.refBuffers[this.frameCounter++ % this.refBuffers.length], outputWrapper);
        break;
      case 1:
        {
          // Type 1 reads the slot written last and writes the next one: with frameCounter 1 it
          // reads slot 0 and writes slot 1, modulo the ring length.
          byte[][] ref = this.refBuffers[(this.frameCounter - 1) % this.refBuffers.length];
          byte[][] cur = this.refBuffers[this.frameCounter++ % this.refBuffers.length];
          sink = new InterFrameSink(sourceTag, seq, cur, ref, outputWrapper);
          break;
        }
      case 2:
        {
          // Type 2 leaves frameCounter as it is, so later frames still refer to the last type 0 or
          // type 1 picture.
          byte[][] ref = this.refBuffers[(this.frameCounter - 1) % this.refBuffers.length];
          byte[][] cur = this.prevBuffers[this.altFrameCounter++ % this.refBuffers.length];
          sink = new InterFrameSink(sourceTag, seq, cur, ref, outputWrapper);
          break;
        }
    } 
    
    parseFrameSlices(seq, reader, sink, this.workspace);
  }

  /**
   * Every row except the last is read whole with endOfFrame false, and the last row stops one
   * macroblock early so its final macroblock can carry true. seq.height is the unpadded size: with
   * height 120, full rows start at 0 through 96 and the last row at 112. With width 176, the last
   * row reads x = 0 through 144 and then 160.
   */
  private static void parseFrameSlices(SequenceHeader seq, MsbBitReader reader, BlockSink sink, SliceBufferPool sliceBuffers) {
    int mbY = 0;
    int lastRow = seq.height - 16;
    while (mbY < lastRow) {
      for (int mbX = 0; mbX < seq.width; mbX += 16) {
        Block block = Mpeg4Parser.parseBlock(reader, seq, mbX, mbY, sliceBuffers);
        sink.onBlock(block, false);
      } 
      mbY += 16;
    } 
    int mbX = 0;
    int lastCol = seq.width - 16;
    while (mbX < lastCol) {
      Block block = Mpeg4Parser.parseBlock(reader, seq, mbX, mbY, sliceBuffers);
      sink.onBlock(block, false);
      mbX += 16;
    } 
    // The last macroblock of the frame flushes the picture downstream.
    Block block2 = Mpeg4Parser.parseBlock(reader, seq, mbX, mbY, sliceBuffers);
    sink.onBlock(block2, true);
  }

  
  /**
   * Reconstructs every macroblock of the picture as intra into one ring slot. The quantizer
   * carries from block to block through MpegTables.adjustQuant, and output is cropped from the
   * padded stride to the picture's own size.
   */
  final class IntraFrameSink implements BlockSink {
    
    private final Object frameTag;
    private final byte[][] planes;
    private final MediaSink.Listener downstream;
    private int quant;
    
    public IntraFrameSink(Object tag, SequenceHeader seq, byte[][] planes, MediaSink.Listener downstream) {
      this.frameTag = tag;
      this.planes = planes;
      this.downstream = downstream;
      this.quant = seq.quant;
    }
    
    public final void onBlock(Block block, boolean endOfFrame) {
      MacroBlock mb = (MacroBlock)block;
      this.quant = MpegTables.adjustQuant(this.quant, mb.blockIndex);
      MacroblockReconstructor.reconstructIntraMb(this.planes, VideoDecoder.this.width, this.quant, mb, VideoDecoder.this.coeffScratch);
      
      if (endOfFrame) {
        this.downstream.onFrames(this.frameTag, VideoDecoder.this.seqHeader.width, VideoDecoder.this.seqHeader.height, cropPlanes(this.planes, VideoDecoder.this.width, VideoDecoder.this.seqHeader.width, VideoDecoder.this.seqHeader.height));
      }
    }
  }
  
  final class InterFrameSink implements BlockSink {
    
    private final Object frameTag;
    private final byte[][] curPlanes;
    private final byte[][] refPlanes;
    private final MediaSink.Listener downstream;
    private int quant;
    
    /**
     * Both vector rows are reset to ZERO, including the padding entries, which keep that value for
     * the whole picture. ArrayOps.copyPlanes gets the reference and current planes before any
     * macroblock, so a macroblock that draws nothing leaves the current planes as that call left
     * them.
     */
    public InterFrameSink(Object tag, SequenceHeader seq, byte[][] cur, byte[][] ref, MediaSink.Listener downstream) {
      this.frameTag = tag;
      this.curPlanes = cur;
      this.refPlanes = ref;
      this.downstream = downstream;
      this.quant = seq.quant;
      MotionVector[] tmp0 = VideoDecoder.this.mvRows[0];
      MotionVector[] tmp1 = VideoDecoder.this.mvRows[1];
      for (int i = 0; i < tmp0.length; ++i) {
        tmp0[i] = MotionVector.ZERO;
        tmp1[i] = MotionVector.ZERO;
      } 
      ArrayOps.copyPlanes(ref, cur);
    }

    public final void onBlock(Block block, boolean endOfFrame) {
      int column = block.x / 16 + 1;
      this.quant = MpegTables.adjustQuant(this.quant, (block.type == 0) ? (
          (MacroBlock)block).blockIndex : ((
          PictureBlock)block).blockCount);
      
      // At the start of each new macroblock row the current row becomes the row above.
      if (column == 1 && 
        block.y != 0) {
        // The arrays are swapped rather than copied, so the new current row reuses the old upper
        // row. Each macroblock overwrites its own mvRows entry before the next one reads it as the
        // left neighbour.
        MotionVector[] tmp = VideoDecoder.this.mvRows[0];
        VideoDecoder.this.mvRows[0] = VideoDecoder.this.mvRows[1];
        VideoDecoder.this.mvRows[1] = tmp;
        MotionVector[][] tmpHistory = VideoDecoder.this.mvHistory[0];
        VideoDecoder.this.mvHistory[0] = VideoDecoder.this.mvHistory[1];
        VideoDecoder.this.mvHistory[1] = tmpHistory;
      } 
      
      // An intra macroblock inside an inter picture counts as a zero vector for later prediction.
      if (block.type == 0) {
        block.mv = MotionVector.ZERO;
        VideoDecoder.this.mvRows[1][column] = MotionVector.ZERO;
        MacroblockReconstructor.reconstructIntraMb(this.curPlanes, VideoDecoder.this.width, this.quant, (MacroBlock)block, VideoDecoder.this.coeffScratch);
      }
      else {
        PictureBlock pb = (PictureBlock)block;
        ValueRange range = pb.range;
        if (pb.ranges == null) {
          // With no range no delta is coded and the vector stays zero. Above-right at the last
          // column reads the ZERO padding entry.
          MotionVector mv = MotionVector.ZERO;
          if (range != null) {
            if (block.y == 0) {
              mv = MacroblockReconstructor.predictMv(range, VideoDecoder.this.mvRows[1][column - 1]);
            }
            else {
              mv = MacroblockReconstructor.medianMv(range, VideoDecoder.this.mvRows[1][column - 1], VideoDecoder.this.mvRows[0][column], VideoDecoder.this.mvRows[0][column + 1]);
            } 
          }

          block.mv = mv;
          VideoDecoder.this.mvRows[1][column] = mv;
          // A null vlcCode draws nothing. A zero vector skips motion compensation, because the
          // seeded planes already hold that prediction, and only the residual is added.
          if (pb.vlcCode != null) {
            
            if (!pb.mv.isZero()) {
              MacroblockReconstructor.reconstructInterLuma(this.curPlanes, this.refPlanes, VideoDecoder.this.width, VideoDecoder.this.height, pb, VideoDecoder.this.lumaScratch, VideoDecoder.this.chromaScratch);
            }
            
            MacroblockReconstructor.reconstructInterResidual(this.curPlanes, VideoDecoder.this.width, this.quant, pb, VideoDecoder.this.coeffScratch);
          }
        
        } else {
          ValueRange[] ranges = pb.ranges;
          MotionVector[] mvs = (pb.y == 0) ?
            MacroblockReconstructor.predictSplitMvsTopRow(range, ranges, column, VideoDecoder.this.mvRows, VideoDecoder.this.mvHistory) :
            MacroblockReconstructor.predictSplitMvsMedian(range, ranges, column, VideoDecoder.this.mvRows, VideoDecoder.this.mvHistory);
          
          // Integer division truncates toward zero, so x components 3, 4, 4 and 4 give 15 / 4 = 3,
          // and a sum of -15 gives -3. The average serves as the neighbour predictor and as the
          // chroma vector in reconstructInterSplit.
          int sumX = 0;
          int sumY = 0;
          for (MotionVector mv : mvs) {
            sumX += mv.mvX;
            sumY += mv.mvY;
          }  block.mv = new MotionVector(sumX / 4, sumY / 4);
          VideoDecoder.this.mvRows[1][column] = block.mv;
          VideoDecoder.this.mvHistory[1][column] = mvs;
          MacroblockReconstructor.reconstructInterSplit(this.curPlanes, this.refPlanes, VideoDecoder.this.width, VideoDecoder.this.height, pb, mvs, VideoDecoder.this.chromaScratch);
          
          MacroblockReconstructor.reconstructInterResidual(this.curPlanes, VideoDecoder.this.width, this.quant, pb, VideoDecoder.this.coeffScratch);
        } 
      } 
      // The picture is emitted only after the final macroblock has been reconstructed.
      if (endOfFrame)
        this.downstream.onFrames(this.frameTag, VideoDecoder.this.seqHeader.width, VideoDecoder.this.seqHeader.height, cropPlanes(this.curPlanes, VideoDecoder.this.width, VideoDecoder.this.seqHeader.width, VideoDecoder.this.seqHeader.height));
    }
  }

  /**
   * parseFrameSlices passes true only with the final macroblock of a picture.
   */
  private interface BlockSink {
    void onBlock(Block block, boolean endOfFrame);
  }
}
