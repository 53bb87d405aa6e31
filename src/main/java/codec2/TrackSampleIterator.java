package codec2;

import codec2.OggUtil.OggPage;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.AbstractTrackSampleIterator;
import com.quanoria.uv.media.util.MediaUtils.TrackSampleX;
import com.quanoria.uv.media.util.MediaUtils.TrackSampleX2;
import com.quanoria.uv.media.util.MediaUtils.TrackSampleX2.Slice;

import java.util.ArrayList;
import java.util.List;

/**
 * A sample iterator for the Ogg track that combines the data packets into whole frames of
 * the codec.
 */
public final class TrackSampleIterator extends AbstractTrackSampleIterator {

   private final MediaTrackInfo track;
   private final List<OggPage> blocks ;

   private int blockIndex;
   private OggPage currentBlock;
   private int blockDuration;
   
   private int sampleIndex;
   private ITrackSample nextSample = null;
   private int sampleNumber = 0;
   private long lastTimestamp = -1;
   
   /**
    * Each block's packet count is taken with the following block, or null when there is none.
    */
   public TrackSampleIterator(MediaTrackInfo track, List<OggPage> blocks) {
      this.track = track;
      this.blocks = blocks;
      this.blockIndex = 0;
      this.sampleIndex = 0;
      // A track without pages has no samples.
      this.currentBlock = blocks.isEmpty() ? null : blocks.get(0);
      this.blockDuration = currentBlock == null ? 0 : currentBlock.countNewPackets(
         blocks.size() == 1 ? null : blocks.get(1));
      this.sampleNumber = 0;
      // Timestamp of the first sample of the first block
      this.lastTimestamp = currentBlock == null ? 0 : currentBlock.dataOffset;
   }
   
   /**
    * Builds the next sample and advances the position; next() only returns what this call built,
    * so each next() must follow a hasNext().
    */
   @Override
   public boolean hasNext() {
      
      // No more samples remaining
      if (currentBlock == null) {
         nextSample = null;
         return false;
      }
      
      // A packet that does not end in its block (a continuation-only block, or a last segment
      // that the next block continues) is merged with the first segments of the following blocks
      final OggPage following = blockIndex + 1 < blocks.size() ? blocks.get(blockIndex + 1) : null;
      if (currentBlock.dataLength == 0 || sampleIndex == currentBlock.segmentSizes.length - 1
            && following != null && following.continued) {
         List<Slice> slices = new ArrayList<Slice>(4);
         slices.add(new Slice(currentBlock.getPositionAt(sampleIndex), currentBlock.segmentSizes[sampleIndex]));
         do {
            // A list that ends on a continuation-only block ends iteration without its
            // unfinished frame.
            if (blockIndex + 1 == blocks.size()) {
               this.currentBlock = null;
               this.nextSample = null;
               return false;
            }
            currentBlock = blocks.get(++blockIndex);
            slices.add(new Slice(currentBlock.getPositionAt(0), currentBlock.segmentSizes[0]));
         } while (currentBlock.dataLength == 0);
         final int sampleNumber = this.sampleNumber++;
         // The finishing block starts where the packet starts, and the block's spread timestamps
         // follow from there.
         final boolean morePackets = currentBlock.segmentSizes.length > 1;
         final long timestamp = currentBlock.dataOffset;
         // The duration is the gap since the previous sample's timestamp.
         final int duration = (int) (timestamp - lastTimestamp);
         this.lastTimestamp = timestamp;
         this.nextSample = new TrackSampleX2(track, sampleNumber, duration, timestamp, true, slices);
         if (morePackets) {
            // Reading resumes at index 1 to skip the finishing segment.
            this.sampleIndex = 1;
         } else {
            this.sampleIndex = 0;
            this.currentBlock = ++blockIndex < blocks.size() ? blocks.get(blockIndex) : null;
         }
         // A null entry in the list ends iteration on the following call.
         this.blockDuration = currentBlock == null ? 0 :
            currentBlock.countNewPackets(
               blockIndex + 1 == blocks.size() ? null : blocks.get(blockIndex + 1));
         
      } else {
         final int sampleNumber = this.sampleNumber++;
         // Timestamps are spread linearly over the block, e.g. dataOffset 1000, end 1600,
         // blockDuration 3 and sampleIndex 1 give 1000 + 600 * 1 / 3 = 1200.
         final long timestamp = currentBlock.dataOffset +
            (currentBlock.getEndOffset() - currentBlock.dataOffset) * this.sampleIndex / this.blockDuration;
         final int duration = (int) (timestamp - lastTimestamp);
         this.lastTimestamp = timestamp;
         
         // Fast track is to avoid the object allocation for the common case
         if (sampleIndex < currentBlock.segmentSizes.length - 1) {
            this.nextSample = new TrackSampleX(track, sampleNumber, duration,
               timestamp, currentBlock.segmentSizes[sampleIndex], true,
                  currentBlock.getPositionAt(sampleIndex));
            ++this.sampleIndex;
            
         } else {
      
            // After the last page the last segment is still a sample, and iteration then ends.
            final OggPage nextBlock = ++blockIndex < blocks.size() ? blocks.get(blockIndex) : null;

            this.nextSample = new TrackSampleX(track, sampleNumber, duration, timestamp,
               currentBlock.segmentSizes[sampleIndex], true, currentBlock.getPositionAt(sampleIndex));
            // The next block starts with a new packet, so reading restarts at its first segment.
            this.sampleIndex = 0;
            this.currentBlock = nextBlock;
            this.blockDuration = currentBlock == null ? 0 :
               this.currentBlock.countNewPackets(
                  blockIndex + 1 == blocks.size() ? null : blocks.get(blockIndex + 1));
         }
      }
      
      return nextSample == null ? false : true;
   }

   @Override
   public ITrackSample next() {
      return nextSample;
   }
   
}
