/*
 * An Ogg stream whose header packet, from byte 8 on, serves as the codec configuration. Its
 * granules count samples at the sample rate read from that header at offset 8.
 */
package codec2;

import com.quanoria.io.ByteArray;

/**
 * A packet stream that uses the header packet past its 8-byte magic as the
 * configuration blob.
 */
public final class ConfigBlobTrack extends OggStream {

   private final codec.ConfigHeader header3;
   
   public ConfigBlobTrack(int serial, int timescale, byte[] initialPacket) {
      super(serial, timescale, initialPacket);
      this.header3 = codec.readConfigHeader(initialPacket, 8);
   }

   @Override
   protected final int getCodecFlags() {
      return 4780311;
   }
   
   @Override
   protected final byte[] getHeader() {
      return ByteArrays.toBytes(new ByteArray(header, 8, header.length - 8));
   }

   @Override
   protected final int findSetupOffset(byte[] page) {
      return 0;
   }

   @Override
   protected final long toSampleTime(long granule) {
      // Multiplying before dividing keeps precision, e.g. granule 96000 at 48000 Hz gives 2000 ms.
      return granule * 1000 / header3.sampleRate;
   }
   
}
