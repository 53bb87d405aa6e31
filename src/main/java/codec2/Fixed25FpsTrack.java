/*
 * An Ogg stream whose granule counts frames at a fixed 25 per second.
 */
package codec2;

/**
 * A stream with the fixed 25 frames-per-second frame rate.
 */
public final class Fixed25FpsTrack extends OggStream {

   public Fixed25FpsTrack(int serial, int timescale, byte[] initialPacket) {
      super(serial, timescale, initialPacket);
   }
   
   @Override
   protected final int getCodecFlags() {
      return 16777216;
   }

   @Override
   protected final int findSetupOffset(byte[] page) {
      return -1;
   }

   @Override
   protected final long toSampleTime(long granule) {
      // Each frame lasts 40 ms, e.g. granule 50 gives 2000 ms.
      return granule * 1000 / 25;
   }
   
}
