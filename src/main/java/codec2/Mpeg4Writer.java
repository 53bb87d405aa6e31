package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an MPEG-4 Part 2 elementary stream: the track's configuration (the VOS, VO and VOL
 * headers) once, then the VOPs, as FrameSink.createMpegWriter does for MPEG-2.
 */
public final class Mpeg4Writer {

    private Mpeg4Writer() {
    }

    public static IMediaWriter createWriter(String name, OutputStream dst) throws IOException {
        return new CodecFilterMediaWriter(name, MediaContainer.MPEG4, 19984824, dst) {
            private byte[] configBytes;

            @Override
            public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo info, long timestamp, ByteArray payload) throws IOException {
                this.writeConfig(info);
                return super.writeTrackSample(info, timestamp, payload);
            }

            @Override
            public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo info, MediaData data) throws IOException {
                this.writeConfig(info);
                return super.writeTrackSample(info, data);
            }

            private void writeConfig(MediaTrackInfo info) throws IOException {
                if (this.matchesCodec(info) && this.configBytes == null && info.codecConfig != null) {
                    this.configBytes = info.codecConfig;
                    this.output.write(this.configBytes);
                }
            }
        };
    }
}
