/*
 * Supplies the codecs behind CodecSdkAdapter: two checks list the kinds it supports, and
 * createAudioTrack and createVideoTrack build a MediaSink for a kind from its extradata and track
 * info. isTrackEnabled lists exactly the kinds that createAudioTrack has cases for, so adding an
 * audio kind means changing both switches. Even a listed kind can yield null, as 4780311 does
 * without extradata. Factory methods not declared here come from NullCodecFactory.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.VideoTrackInfo;

import java.util.Map;

public final class CodecFactory extends NullCodecFactory implements MediaSink.Listener {

    /**
     * CodecSdkAdapter.hasAudioDecoder answers from this method. It lists the kinds
     * createAudioTrack builds decoders for.
     */
    @Override
    public boolean isTrackEnabled(final int kind) {

        switch (kind) {
            case 11712:
            case 3207552:
            case 3210752:
            case 3940899:
            case 3941120:
            case 3941121:
            case 3941140:
            case 4780311:
            case 4780312: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * CodecSdkAdapter.hasVideoDecoder answers from this method. Only two of these kinds have their
     * own case in createVideoTrack; the rest go through its default branch, which hands any kind
     * to Mpeg4Parser.
     */
    @Override
    public boolean isAudioActive(final int kind) {

        switch (kind) {
            case 18837174:
            case 18837175:
            case 18837176:
            case 19984816:
            case 19984824:
            case 19993284:
            case 21041860:
            case 21582005:
            case 21582006:
            case 21720759:
            case 21786894:
            case 21831810:
            case 22347528:
            case 26843545: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public MediaSink createAudioTrack(final int kind, final byte[] extradata, final AudioTrackInfo track, final ILogger logger) {

        // Extradata is wrapped once here and shared by every builder that takes it; it stays null
        // when none was given.
        final ByteArray v = (extradata == null ? null : new ByteArray(extradata));
        final int r = track == null ? -1 : track.rate;
        final int c = track == null ? -1 : track.channels;
        // Missing or negative track values fall back to 8000 for rate and 1 for channels. With
        // track null, r is -1, so rate becomes 8000; a track with rate 44100 keeps 44100.
        final int rate = r < 0 ? 8000 : r;
        final int channels = c < 0 ? 1 : c;

        switch (kind) {
            case 11712: {
                return new codec2.Ac3Decoder();
            }
            case 3207552: {
                return new FrameDecoder();
            }
            case 3210752: {
                return new VorbisDecoder(v);
            }
            case 3940899: {
                // PCM is configured from extradata when present, and otherwise from the rate and
                // channel values worked out above.
                return v == null ? new PcmCodec(rate, channels) : new PcmCodec(v);
            }
            case 3941120: {
                return new DiscardDecoder(rate, channels);
            }
            case 3941121: {
                return new LumaFloatMapper(rate);
            }
            case 3941140: {
                return new ChromaFloatMapper(rate);
            }
            case 4780311: {
                // This kind is not built without extradata and yields null, which CodecSdkAdapter
                // returns as a null decoder.
                return v == null ? null : new CodecDecoder(v);
            }
            case 4780312: {
                return new FrameDecoder2(v);
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public MediaSink createVideoTrack(final int kind, final byte[] extradata, final VideoTrackInfo extra, final ILogger logger) {
        switch (kind) {
            case 19993284:
            case 21831810: {
                // These two kinds get width, height, palette and depth, and no config entry.
                final Map<String, Object> params = new LinearMap<>(4);
                params.put("width", extra.width);
                params.put("height", extra.height);
                params.put("palette", extra.palette);
                params.put("depth", extra.depth);
                return Mpeg4Parser.createHandler(kind, params);
            }
            default: {
                // Other kinds get dimensions and depth when track info exists, with config set to
                // an empty ByteArray if there is no extradata. With neither, the handler gets null
                // parameters; with only extradata, it gets a map holding just config.
                if (extra != null) {
                    final Map<String, Object> params = new LinearMap<>(4);
                    params.put("width", extra.width);
                    params.put("height", extra.height);
                    params.put("depth", extra.depth);
                    params.put("config", extradata == null ? new ByteArray(0) : new ByteArray(extradata));
                    return Mpeg4Parser.createHandler(kind, params);
                } else if (extradata == null) {
                    return Mpeg4Parser.createHandler(kind, null);
                }
                final Map<String, Object> params = new LinearMap<>(4);
                params.put("config", extradata == null ? new ByteArray(0) : new ByteArray(extradata));
                return Mpeg4Parser.createHandler(kind, params);
            }
        }
    }

}
