/*
 * An Ogg stream whose header, read just past the VP8 magic plus one byte, gives the timescale that
 * turns granules into milliseconds.
 */
package codec2;

/**
 * A stream with the timescale specified in its header.
 */
public final class TimescaleTrack extends OggStream {

   private final codec.Header header4;

   public TimescaleTrack(int serial, int timescale, byte[] initialPacket) {
      super(serial, timescale, initialPacket);
      this.header4 = codec.readHeader(initialPacket, OggUtil.vp8Magic.length + 1);
   }
   
   @Override
   protected final int getCodecFlags() {
      return 4780312;
   }

   @Override
   protected final int findSetupOffset(byte[] page) {
      // Only a page whose first byte is 3 has a setup offset, which is 7; any other page gives -1.
      return page[0] == 3 ? 7 : -1;
   }

   @Override
   protected final long toSampleTime(long granule) {
      // For example, granule 60000 at timescale 30000 gives 2000 ms.
      return granule * 1000 / header4.timescale;
   }
   
}
