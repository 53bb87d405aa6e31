/*
 * Guesses a media container from the leading bytes of a buffer. A switch on the first byte checks
 * format signatures and returns on the first match. When none matches, it reads bytes 4 to 7 as a
 * big-endian box type, then compares against the Y4M signature and the 16-byte GUID, returning
 * null if nothing fits. Matches in the first-byte switch take precedence over the later checks.
 */
package codec2;

import com.quanoria.uv.media.core.MediaContainer;

public final class ContainerDetector {
    
    private static final byte[] headerPattern = new byte[] {
         // asf header object guid
         0x30, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF,  0x11,
         (byte) 0xA6, (byte) 0xD9, 0x00, (byte) 0xAA,  0x00, 0x62, (byte) 0xCE, 0x6C
    };
    
    /**
     * Whenever the first-byte switch does not return, the box-type check reads indices 4 to 7
     * unconditionally, so a buffer shorter than eight bytes then fails with
     * ArrayIndexOutOfBoundsException.
     */
    public static MediaContainer detect(final byte[] buf) {
        switch (buf[0] & 0xff) {
            case 0x00:    // start code based elementary streams
                if (buf[1] == 0) {
                    if (buf[2] == 1) {
                        switch (buf[3] & 0xff) {
                            case 0x00:
                            case 0xB0:
                            case 0xB6:
                                return MediaContainer.MPEG4;
                            case 0xB3:
                                return MediaContainer.H262;
                        }
                        // An unmatched fourth byte after a 00 00 01 prefix breaks out to the
                        // box-type and signature checks below.
                        break;
                    }
                    // Shifting away the low two bits accepts any third byte from 0x80 to 0x83.
                    if ((buf[2] & 0xff) >> 2 == 0x20) return MediaContainer.H263;
                    if (buf[2] == 0 && buf[3] == 1) {
                        // After a 00 00 00 01 prefix the fifth byte is tested twice: its low five
                        // bits for H.264, then bits 1 to 6 for H.265. For example, 0x67 gives 7
                        // and returns H264, while 0x40 gives 0, then 32, and returns H265.
                        switch (buf[4] & 0x1f) {
                            case 7:
                            case 9:
                                return MediaContainer.H264;
                        }
                        switch (buf[4] >> 1 & 0x3f) {
                            case 32:
                            case 33:
                            case 35:
                                return MediaContainer.H265;
                        }
                    }
                }
                break;
            
            case 0x0B:    // ac3
                if (buf[1] == (byte) 0x77) return MediaContainer.AC3;
                break;
            
            case 0x1A:    // mkv (matroska)
                if ((buf[1] & 0xff) == 0x45 && (buf[2] & 0xff) == 0xDF 
                        && (buf[3] & 0xff) == 0xA3) {
                    return MediaContainer.MKV;
                }
                break;
                
            case 0x47:    // mpeg ts
                // Only the first byte is checked here, so any buffer starting with this value is
                // reported as MPEG-TS.
                return MediaContainer.MPEG_TS;
            
            case 0x46:    // flv
                if (buf[1] == 0x4C && buf[2] == 0x56) return MediaContainer.FLV;
                break;
            
            case 0x44:    // ivf
                if (buf[1] == 0x4B && buf[2] == 0x49 && buf[3] == 0x46) return MediaContainer.IVF;
                break;
        
            case 0x49:    // mp3
                if (buf[1] == 0x44 && buf[2] == 0x33) return MediaContainer.MP3;
                break;
            
            case 0x4F:    // ogg
                if (buf[1] == 0x67 && buf[2] == 0x67 && buf[3] == 0x53) return MediaContainer.OGG; 
                break;
                
            case 0x52:    // avi
                if (buf[1] == 0x49 && buf[2] == 0x46 && buf[3] == 0x46) return MediaContainer.AVI;
                break;
                
            case 0xFF:    // mp3 or aac
                final int head = BinaryIo.readIntBE(buf, 0);
                if (BitReader.isMpegAudioHeader(head) || BitReader.isId3Header(head)) return MediaContainer.MP3;
                if (BitReader.isAdtsHeader(head)) return MediaContainer.AAC;
                break;
        }
        
        // box type following the 32-bit box size
        switch (((buf[4] & 0xff) << 24) + ((buf[5] & 0xff) << 16) + ((buf[6] & 0xff) << 8) + (buf[7] & 0xff)) {
            case 0x66726565:    // 'free'
            case 0x66747970:    // 'ftyp'
            case 0x6d646174:    // 'mdat'
            case 0x6d657461:    // 'meta'
            case 0x6d667261:    // 'mfra'
            case 0x6d6f6f66:    // 'moof'
            case 0x6d6f6f76:    // 'moov'
            case 0x7064696e:    // 'pdin'
            case 0x736b6970:    // 'skip'
            case 0x77696465:    // 'wide'
                return MediaContainer.ISO;
        }
        
        if (ByteArrays.startsWithAt(buf, 0, Y4mIo.signature)) return MediaContainer.Y4M;
        
        if (ByteArrays.startsWithAt(buf, 0, headerPattern)) return MediaContainer.ASF;
        
        return null;
    }
}
