/*
 * Sorts FLV tags into FlvTrack objects and records where each tag's payload lies in the file.
 * readTag is called once per tag with the stream positioned at the tag body. It creates a track
 * the first time a stream id and tag type pair appears, and takes the first audio tag or first
 * video key frame of each track as its codec config. Other tags are added as samples, with the
 * codec header bytes excluded.
 */
package codec2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class FlvDemuxer extends TagReader {

    public final Map<Integer,FlvTrack> tracks = new LinearMap<>();

    public final FlvHeader source;

    public FlvDemuxer(FlvHeader source) {
        this.source = source;
    }
    
    @Override
	public final void readTag(int type, int tagDataSize, long time /* timestamp */, int streamId, InputStream baseStream) throws IOException {

        // skip empty chunks \ chunk without data
        if (tagDataSize == 0) {
            return;
        }

        // tracks are keyed by stream id and tag type
        int trackIndex = (streamId << 4) + type;

        // E.g. stream 0 video is key 9 and stream 1 audio is 24; new tracks are numbered in order
        // of first appearance.
        FlvTrack track = this.tracks.get(trackIndex);
        if (track == null) {
            track = new FlvTrack(tracks.size(), type);
            tracks.put(trackIndex, track);
        }

        SeekableInputStream stream = (SeekableInputStream) baseStream;
        // Taken as the file position of the tag body before any byte is read; sample offsets add
        // the header size to it.
        long offset = SliceInputStream.lengthOf(stream);

        long absoluteTimestamp = time;

        switch (type) {

            // audio
            case 8: {

                int soundFormat = ((stream.read() >> 4) & 0xF);

                // AAC (10) has one more header byte
                int headerSize = (soundFormat == 10) ? 2 : 1;

                boolean isSample = true;

                // The first audio tag of a track sets its config. For AAC the packet-type byte is
                // skipped and the whole remainder is config. Other formats store the remainder but
                // still add the tag as a sample.
                if ((!track.hasConfig()) && (tagDataSize != 0)) {
                    if (soundFormat == 10) {
                        stream.read();
                        // the first AAC packet is taken as the codec config
                        isSample = false;
                    }
                    byte[] codecConfig = BinaryIo.readBytes(stream, tagDataSize - headerSize);
                    track.setConfig(soundFormat, codecConfig);
                }

                if (isSample) {
                    track.addSample(absoluteTimestamp, true, offset + headerSize, tagDataSize - headerSize);
                }

                return;
            }
            // video
            case 9: {

                // FrameType    = 4 u
                // CodecID      = 4 u
                // AvcPacketType = 1 u
                // CompositionTime = 3 u

                int videoMeta = stream.read();
                int codecId = (videoMeta & 0xF);
                // The high nibble is the frame type, with 1 meaning a key frame; the low nibble is
                // the codec id.
                boolean keyFrame = ((videoMeta >> 4) & 0xF) == 1;

                // AVC (7) carries packet type and composition time after the first byte
                int headerSize = (codecId == 7) ? 5 : 1;

                boolean isSample = true;

                // Only a key frame can set the config, so frames before the first key frame become
                // samples of a track without config.
                if (keyFrame && (!track.hasConfig())) {
                    if (codecId == 7) {
                        // For AVC, the packet type and composition time are skipped and the rest
                        // of the tag, tagDataSize - 5 bytes, becomes the config.
                        stream.skip(4);

                        byte[] codecConfig = BinaryIo.readBytes(stream, tagDataSize - 5);
                        stream.skip(4);

                        track.setConfig(codecId, codecConfig);
                        isSample = false;

                    } else {
                        // Other codecs skip one byte and keep the next 24 bytes as config; the tag
                        // is still added as a sample.
                        stream.skip(1);
                        track.setConfig(codecId, BinaryIo.readBytes(stream, 24));
                    }
                }

                // an AVC end-of-sequence tag holds no frame data
                if (isSample && tagDataSize > headerSize) {
                    track.addSample(absoluteTimestamp, keyFrame, offset + headerSize, tagDataSize - headerSize);
                }

                return;
            }
            // script data
            case 18: {

                // Script data is kept whole as one key sample.
                track.addSample(absoluteTimestamp, true, offset, tagDataSize);

                break;
            }

            default:
				break;
        }
	}

}
