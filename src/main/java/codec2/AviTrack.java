package codec2;

import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;

import java.util.List;

/**
 * Collects the sample locations of one AVI stream.
 */
final class AviTrack implements MediaSink.Listener {

    private final int trackIndex;

    private final StreamHeader streamHeader;

    /** The 'strf' payload: WAVEFORMATEX for audio, BITMAPINFOHEADER (and palette) for video. */
    private final byte[] streamFormat;

    private final MediaSampleFactory sampleFactory;
    private final List<IMedia.ITrackSample> samples;

    public AviTrack(int trackIndex, Chunk strl) {
        this.trackIndex = trackIndex;

        this.streamHeader = (StreamHeader) ArrayOps.findChild(strl, 1752331379).data; // 'strh'

        streamFormat = (byte[]) ArrayOps.findChild(strl, 1718776947).data; // 'strf'
        BaseMath.parseStreamFormat(streamFormat, streamHeader);
        sampleFactory = new MediaSampleFactory();
        samples = new ChunkedList<>();
    }

    /** Chunks and bytes seen so far; a stream with a sample size counts time in bytes. */
    private long chunks, bytes;

    public void addSample(boolean keyFrame, long offset, long size) {
        // ffmpeg writes empty chunks in audio streams too: those take no time.
        if (size == 0 && streamHeader.type == 0x73647561) // 'auds'
            return;
        long units = streamHeader.sampleSize != 0 ? bytes / streamHeader.sampleSize : chunks;
        long timestamp = units * streamHeader.scale * 1000L / streamHeader.rate;
        chunks++;
        bytes += size;
        // An empty chunk (a dropped frame) takes its time but holds no sample.
        if (size == 0)
            return;
        samples.add(sampleFactory.createMediaSample(timestamp, keyFrame, offset, size));
    }

    public MediaTrackInfo getTrackInfo() {

        int trackId, codecId = streamHeader.handler;

        trackId = trackIndex;

        switch (streamHeader.handler) {
            case 0:
            case 541412434: // 'RLE '
            case 1701605997: // 'mrle'
                codecId = 19993284;
                break;
            case 1:
                // Audio streams are told apart by the wFormatTag of their 'strf'.
                codecId = streamHeader.formatTag == 0x55 ? 3207552 : streamHeader.formatTag == 0x2000 ? 11712
                        : streamHeader.formatTag == 0xFF ? 3210752 : 3941120;
                break;
            case 808996950: // 'VP80'
                codecId = 22347528;
                break;
            case 809062486: // 'VP90'
                codecId = 22347529;
                break;
            case 875967048: // 'H264'
            case 875967080: // 'h264'
                codecId = 18837176;
                break;
            case 1145656920: // 'XVID'
            case 1684633208: // 'xvid'
            case 2021026148: // 'divx'
                codecId = 19984824;
                break;
            case 1196444237: // 'MJPG'
            case 1735420525: // 'mjpg'
                codecId = 19984816;
                break;
            case 1667462004: // 'tscc'
                codecId = 21831810;
                break;

            default:
                System.out.println("Avi codec is not supported " + BaseMath.toFourCc(codecId) + ":0x"
                        + Integer.toHexString(codecId).toUpperCase());
                break;
        }

        // PCM, MRLE and TSCC take their rate, channels, size, depth and palette from the stream
        // format; the other codecs keep their own config, or none (H.264 here is Annex B).
        return MediaUtils.createMediaTrackInfo(trackId, codecId,
                codecId == 3941120 || codecId == 19993284 || codecId == 21831810 ? streamFormat : null, samples);
    }

    public List<IMedia.ITrackSample> getSamples() {
        return samples;
    }
}
