package codec2;

/**
 * A stream with the rational timebase specified in its header.
 */
public final class RationalTimebaseTrack extends OggStream {

   private final AvcConfigBuilder.Size timebase;
   
   public RationalTimebaseTrack(int serial, int timescale, byte[] initialPacket) {
      super(serial, timescale, initialPacket);
      // The height of the parsed size is used as the numerator and the width as the denominator.
      this.timebase = AvcConfigBuilder.parseVideoSize(initialPacket);
   }
   
   @Override
   protected final int getCodecFlags() {
      return 21786894;
   }

   @Override
   protected final int findSetupOffset(byte[] page) {
      return 7;
   }

   @Override
   protected final long toSampleTime(long granule) {
      // Multiplying before dividing keeps precision, e.g. granule 50 with height 1 and width 25
      // gives 2000.
      return granule * 1000 * timebase.height / timebase.width;
   }
 
}
