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
      // Multiplying before dividing keeps precision, e.g. 50 frames with height 1 and width 25
      // give 2000.
      // A granule is the last key frame's number shifted by KFGSHIFT (bits 2..6 of
      // identification header bytes 40-41), plus the frames since it.
      final int shift = ((header[40] & 3) << 3) | ((header[41] & 0xFF) >> 5);
      final long frames = (granule >> shift) + (granule & ((1L << shift) - 1));
      return frames * 1000 * timebase.height / timebase.width;
   }
 
}
