/*
 * An Ogg stream whose record header, read at offset 8 of the initial packet, holds a granule
 * offset. That offset is subtracted before granules, counted at 48 per millisecond, become
 * timestamps.
 */
package codec2;

/**
 * An Opus stream
 */
public final class FixedRecordTrack extends OggStream {

   private final codec.RecordHeader header2;
   
   public FixedRecordTrack(int serial, int timescale, byte[] initialPacket) {
      super(serial, timescale, initialPacket);
      this.header2 = codec.readRecordHeader(initialPacket, 8);
   }
   
   @Override
   protected final int getCodecFlags() {
      return 3940899;
   }

   @Override
   protected final int findSetupOffset(byte[] page) {
      return 8;
   }

   @Override
   protected final long getFirstGranule() {
      return header2.granuleOffset / 48;
   }

   @Override
   protected final long toSampleTime(long granule) {
      // For example, granule 96312 with an offset of 312 gives 2000 ms.
      return (granule - header2.granuleOffset) / 48;
   }   
   
}
