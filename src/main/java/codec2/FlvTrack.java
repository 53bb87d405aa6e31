/*
 * Holds the samples and codec config of one FLV stream and reports them as a media track.
 * FlvDemuxer creates it with the tag type, sets the config once through setConfig, and adds
 * samples in tag order. getTrackInfo then maps the FLV codec number to the library's codec id.
 */
package codec2;

import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;

import java.util.List;

public final class FlvTrack implements MediaSink.Listener {

    /**
     * Track number in order of first appearance in the file, used as the track id.
     */
    private final int index;
    private final int codecType;

    private final MediaSampleFactory sampleFactory;
    private final List<IMedia.ITrackSample> samples;
    
    /**
     * FLV sound format or video codec id; -1 until setConfig is called, which is what hasConfig
     * tests.
     */
    private int codecId = -1;
    private byte[] codecConfig = null;

    public FlvTrack(int index, int codecType) {
        this.index = index;
        this.codecType = codecType;
        this.sampleFactory = new MediaSampleFactory();
        this.samples = new ChunkedList<>();
    }

    public boolean hasConfig() {
        return codecId >= 0;
    }

    public void setConfig(int codecId, byte[] config) {
	    this.codecId = codecId;
	    this.codecConfig = config;
    }

    /**
     * Adds a sample.
     *
     * @param timestamp
     *     sample timestamp.
     * @param keyFrame
     *     whether the sample is a key frame.
     * @param offset
     *     offset of the sample data in the stream.
     * @param length
     *     length of the sample data.
     */
    public void addSample(long timestamp, boolean keyFrame, long offset, long length) {
	    samples.add(sampleFactory.createMediaSample(timestamp, keyFrame, offset, length));
    }

    /**
     * Audio and video tags map their FLV codec number to a library codec id. Numbers without a
     * case are passed on unchanged, so a track that never got a config reports -1.
     */
    public MediaTrackInfo getTrackInfo() {

        // used for tag types other than audio and video
        int codecId = 0x2000001;

        switch (codecType) {
            case 8: // audio tag

                switch (this.codecId) {
                    case 2:
                    // Sound formats 2 and 14 share one codec id.
                    case 14:
                        codecId = 3207552;
                        break;
                    case 6:
                        codecId = 3424978;
                        break;
                    case 7:
                        codecId = 3941121;
                        break;
                    case 8:
                        codecId = 3941140;
                        break;
                    case 10:
                        codecId = 3210752;
                        break;
                    case 11:
                        codecId = 4780311;
                        break;
                    default:
                        codecId = this.codecId;
                        break;
                }
                break;
            case 9: // video tag
                switch (this.codecId) {
                    case 2:
                        codecId = 21720759;
                        break;
                    case 3:
                        codecId = 21582005;
                        break;
                    case 4:
                    // Video codecs 4 and 5 share one codec id.
                    case 5:
                        codecId = 22347526;
                        break;
                    case 6:
                        codecId = 21582006;
                        break;
                    case 7:
                        codecId = 18837176;
                        break;

                    default:
                        codecId = this.codecId;
                        break;
                }
                break;

            default:
                break;
        }
        // The config is passed as stored, which is null when none was set.
        return MediaUtils.createMediaTrackInfo(index, codecId, codecConfig, samples);
    }

    public List<IMedia.ITrackSample> getSamples() {
	    return samples;
    }

}
