/*
 * Converts length-prefixed H.264 or H.265 samples into an Annex B byte stream on an output stream.
 * Both public factories, this createWriter and the H.264 one, go through create, which returns an
 * anonymous CodecFilterMediaWriter. The codec value 18837176 selects the H.264 parsing and
 * conversion; any other value selects the H.265 ones. Each writer keeps one flag, so only the
 * parameter sets of the first matching sample whose track info carries a codecConfig are written,
 * ahead of that sample. The MediaData overload unwraps its payload and falls into the ByteArray
 * overload.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an H.265 (or H.264) Annex B elementary stream: the parameter sets of the track's
 * configuration once, then each sample with its NAL length fields turned into start codes.
 */
public final class H265Writer {

    /**
     * Four-byte Annex B start code written before each parameter-set NAL unit.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private H265Writer() {
    }

    public static IMediaWriter createWriter(String name, OutputStream dst) throws IOException {
        return create(name, MediaContainer.H265, 18837177, dst);
    }

    static IMediaWriter create(String name, MediaContainer container, final int codec, OutputStream dst) throws IOException {
        return new CodecFilterMediaWriter(name, container, codec, dst) {
            private boolean configWritten;

            @Override
            public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo info, long timestamp, ByteArray payload) throws IOException {
                // Samples of other codecs are dropped, and null tells the caller nothing was
                // written.
                if (!this.matchesCodec(info)) {
                    return null;
                }
                // Parameter sets must precede the first converted sample in an Annex B stream, so
                // they are emitted before super writes it.
                if (!configWritten && info.codecConfig != null) {
                    configWritten = true;
                    writeParameterSets(info.codecConfig);
                }
                return super.writeTrackSample(info, timestamp, codec == 18837176
                        ? VideoCodec.replaceH264NalSizeWith00000001(payload)
                        : VideoCodec.replaceH265NalSizeWith00000001(payload));
            }

            @Override
            public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo info, MediaData data) throws IOException {
                return writeTrackSample(info, data.timestamp, MediaDataFactory.getMediaDataPayload(data));
            }

            /** The NAL units of an avcC or hvcC record, each after a start code. */
            private void writeParameterSets(byte[] config) throws IOException {
                int pos;
                int arrays;
                // In avcC the NAL arrays start after a 5-byte fixed header, and there are always
                // two of them, SPS then PPS. In hvcC the array count sits at byte 22 and the
                // arrays begin at 23.
                if (codec == 18837176) {
                    pos = 5;
                    arrays = 2;
                } else {
                    pos = 23;
                    arrays = config[22] & 0xFF;
                }
                for (int a = 0; a < arrays && pos < config.length; a++) {
                    int count;
                    if (codec == 18837176) {
                        // The avcC SPS count shares its byte with reserved bits, so only the low 5
                        // bits are kept; for example 0xE1 gives 1. The PPS count uses the whole
                        // byte.
                        count = a == 0 ? config[pos++] & 0x1F : config[pos++] & 0xFF;
                    } else {
                        // Each hvcC array starts with a one-byte NAL type and then a 16-bit count,
                        // hence the read at pos + 1 and the skip of 3.
                        count = BinaryIo.readShortBE(config, pos + 1);
                        pos += 3;
                    }
                    for (int i = 0; i < count; i++) {
                        // Each NAL unit is a 16-bit big-endian length followed by that many bytes;
                        // only the bytes are copied, behind a start code.
                        final int size = BinaryIo.readShortBE(config, pos);
                        this.output.write(START_CODE);
                        this.output.write(config, pos + 2, size);
                        pos += 2 + size;
                    }
                }
            }
        };
    }
}
