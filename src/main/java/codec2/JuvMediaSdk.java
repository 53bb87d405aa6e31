/*
 * Ties the media SDK together. The constructor builds the default codec factory, wrapped in the
 * evaluation factory, plus a codec SDK adapter and a container SDK, and the getters hand out those
 * shared instances. Player-model SDKs are created fresh on each request and capture the codec
 * factory at that moment. Files and paths get a synchronous model and stream readers a remote one.
 * The container SDK detects formats from leading bytes, opens readers through BaseMath and picks a
 * writer per MediaContainer value.
 */
package codec2;

import codec2.MpegCodec.FrameSink;
import codec2.MediaSink.EmptyListener;
import codec2.MediaSink.Listener;
import com.quanoria.io.ByteArray;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.IMediaStreamReader;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.player.IMediaPlayerModel;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;
import com.quanoria.uv.media.sdk.IMediaContainerSdk;
import com.quanoria.uv.media.sdk.IMediaPlayerModelSdk;
import com.quanoria.uv.media.sdk.IMediaSdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class JuvMediaSdk implements IMediaSdk {
    private final IMediaContainerSdk containerSdk;
    private final IMediaCodecSdk codecSdk;

    /**
     * Set once in the constructor and read by every PlayerModelSdk when it is created; it is the
     * fallback used when no external codec SDK is supplied.
     */
    private Listener codecFactory;

    /**
     * Its value appears in the notice that EvaluationCodecFactory prints.
     */
    public static final String sdkName() {
        return "juv-media-sdk";
    }


    final class PlayerModelSdk implements IMediaPlayerModelSdk {
        private JuvMediaSdk sdk;

        /**
         * Starts as the enclosing SDK's factory and is replaced by setMediaCodecSdk; each create
         * call reads it at that moment, so models built earlier keep the factory they were given.
         */
        private Listener codecFactory;

        public PlayerModelSdk() {
            this.sdk          = JuvMediaSdk.this;
            this.codecFactory = sdk.codecFactory;
        }

        @Override
        public void setMediaCodecSdk(final IMediaCodecSdk mediaCodecSdk) {
            // A null codec SDK restores the default. Otherwise the supplied SDK, adapted and
            // wrapped for evaluation, is placed first in a composite, so it is asked before the
            // default factory, which then only serves requests the supplied SDK answers with null
            // or false. Each non-null call builds a new EvaluationCodecFactory and so prints
            // another notice.
            codecFactory = (mediaCodecSdk == null)
                ? sdk.codecFactory
                : new CompositeCodecFactory(new Listener[] {
                        new EvaluationCodecFactory(new SdkCodecAdapter(mediaCodecSdk)),
                        sdk.codecFactory
                });
        }

        @Override
        public IMediaPlayerModel create(final IMediaFileReader reader, final Object... extras) throws IOException {
            // The logger is keyed by the reader's id and is assigned to the model's field after
            // construction, so the model's constructor does not see it.
            final ILogger logger = Loggers.createSoLogger(0, reader.id());
            
            final SyncMediaPlayerModel model = new SyncMediaPlayerModel(
                    new DelegatingMediaFileReader(reader), codecFactory
            );
            model.logger = logger;
            
            return model;
        }

        @Override
        public IMediaPlayerModel create(final IMediaStreamReader reader, final Object... extras) throws IOException {
            final ILogger logger = Loggers.createSoLogger(0, reader.id());
            
            // Stream readers are not wrapped; the remote model takes the reader as given.
            RemoteMediaPlayerModel model = new RemoteMediaPlayerModel(reader, codecFactory);
            model.logger = logger;
            
            return model;
        }

        @Override
        public IMediaPlayerModel create(final String url, final Object... extras) throws IOException {
            // The url argument is treated as a local file path and read with a 131072-byte buffer
            // at a 25 fps default frame rate; a null reader from BaseMath makes this method return
            // null instead of throwing.
            final IMediaFileReader reader = BaseMath.openFileReader(new File(url), 
                    new byte[131072],
                    25.0F
            );
            if (reader == null) return null;
            
            final ILogger logger = Loggers.createSoLogger(0, url);
            
            final SyncMediaPlayerModel model = new SyncMediaPlayerModel(
                    new DelegatingMediaFileReader(reader), codecFactory
            );
            model.logger = logger;
            
            return model;
        }
    }


    final class ContainerSdk implements IMediaContainerSdk {
        /**
         * Passed to BaseMath as the frame rate when opening readers; the constructor sets it to 25
         * and no method changes it.
         */
        private float defaultFrameRate;

        public ContainerSdk() {
            this.defaultFrameRate = 25;    // fps
        }

        @Override
        public MediaContainer getMediaContainer(final byte[] bytes) {
            return ContainerDetector.detect(bytes);
        }

        @Override
        public MediaContainer getMediaContainer(final File file) throws IOException {
            // File detection is handed to BaseMath with a fresh 16-byte buffer on each call.
            return BaseMath.detectContainer(file, new byte[16]);
        }

        @Override
        public IMediaFileReader openFileReader(final ByteArray in, final Object... extras) throws IOException {
            // Detection sees no more than the first 16 bytes of the input, and ContainerDetector
            // needs at least eight of them unless the first byte already decides the format.
            MediaContainer container = getMediaContainer(
                    ByteArrays.toBytes(new ByteArray(in.array, in.offset, 
                            Math.min(16, in.length)))
            );
            // A MediaContainer in extras is only a fallback when detection returns null: a
            // detected format wins over the hint, and with neither the method returns null.
            if (container == null) {
                for (Object item : extras) {
                    if (item instanceof MediaContainer) {
                        container = (MediaContainer) item;
                        break;
                    }
                }
                if (container == null) return null;
            }
            // The first Map in extras supplies options; only its "id" entry is read here, with
            // null passed to getOption as the default.
            Map<String, Object> opts = null;
            for (Object item : extras) {
                if (item instanceof Map) {
                    opts = (Map<String, Object>) item;
                    break;
                }
            }
            // Reading uses a fresh 32768-byte buffer and the container SDK's default frame rate.
            return BaseMath.openContainerReader(
                    (String) BaseMath.getOption(opts, "id", String.class, null), 
                    container, 
                    new ByteArrayInput(in),
                    new byte[32768],
                    defaultFrameRate
            );
        }

        @Override
        public IMediaFileReader openFileReader(final File file, final Object... extras) throws IOException {
            return BaseMath.openFileReader(file, 
                    new byte[262144],
                    defaultFrameRate
            );
        }

        @Override
        public IMediaWriter openFileWriter(final File file, final MediaContainer container, final Object... extras) throws IOException {
            Map<String, Object> opts = null;
            for (Object item : extras) {
                if (item instanceof Map) {
                    opts = (Map<String, Object>) item;
                    break;
                }
            }
            MediaTrackInfo[] tracks = null;
            for (Object item : extras) {
                if (item instanceof MediaTrackInfo[]) {
                    tracks = (MediaTrackInfo[]) item;
                    break;
                }
            }
            // The writer id is the file's absolute path, whereas the stream writer takes its id
            // from the options.
            final String id = file.getAbsolutePath();
            switch (container) {
                case ISO:
                    return IsoWriterFactory.createWriter(id, file, opts, tracks);
                case MKV:
                case WEBM:    // the writer picks WebM when the codecs allow it
                    return MatroskaWriterFactory.createWriter(id, file, opts, tracks);
                // .h26x
                case H262:
                    return FrameSink.createMpegWriter(id, BaseMath.wrapFile(file));    // MPEG2
                case H263:
                    return H263Writer.createWriter(id, BaseMath.wrapFile(file));
                case H264:
                    return H264Writer.createWriter(id, BaseMath.wrapFile(file));
                case H265:
                    return H265Writer.createWriter(id, BaseMath.wrapFile(file));
                // .mpeg
                case MPEG4:    // MPEG4
                    return FrameSink.createMpegWriter(id, MediaContainer.MPEG4, 19984824, BaseMath.wrapFile(file));
                // ms family formats
                case AVI:
                    return BaseMath.createWriter(id, BaseMath.wrapFile(file), tracks);
                case OGG:
                    return VideoEncoderHandle.WriterFactory.createWriter(id, BaseMath.wrapFile(file));
                case AC3:
                    return Mpeg4Parser.createWriter(id, BaseMath.wrapFile(file));
                // others
                case AAC:        // audio
                    return BaseMath.createWriter(id, BaseMath.wrapFile(file));
                case FLV:
                    return MpegCodec.SampleQueue.createFlvWriter(id, BaseMath.wrapFile(file));
                case IVF:
                    return IvfFormat.createWriter(id, BaseMath.wrapFile(file));
                case QCIF:
                    return Y4mIo.createQcifWriter(id, BaseMath.wrapFile(file));
                case MP3:
                    return EmptyListener.createMp3Writer(id, BaseMath.wrapFile(file));
                case MPEG_TS:
                    return MpegTsSink.createWriter(id, BaseMath.wrapFile(file));
                case Y4M:
                    return Y4mIo.createWriter(id, BaseMath.wrapFile(file));    // YUV4MPEG2
            }
            // Containers the switch does not list, such as ASF, yield null; a null container
            // throws NullPointerException at the enum switch.
            return null;
        }

        @Override
        public IMediaWriter openOutputStreamWriter(final OutputStream out, final MediaContainer container, final Object... extras) throws IOException {
            Map<String, Object> opts = null;
            for (Object item : extras) {
                if (item instanceof Map) {
                    opts = (Map<String, Object>) item;
                    break;
                }
            }
            // Unlike in openFileWriter, the id comes from the options map, so it stays null unless
            // the caller supplies one.
            final String id = (String) BaseMath.getOption(opts, "id", String.class, null);

            MediaTrackInfo[] tracks = null;
            for (Object item : extras) {
                if (item instanceof MediaTrackInfo[]) {
                    tracks = (MediaTrackInfo[]) item;
                    break;
                }
            }
            switch (container) {
                case ISO:
                    // ISO, Matroska and AVI writers get the stream wrapped by BaseMath, while the
                    // other writers receive the raw OutputStream; the ISO writer here is given no
                    // options map.
                    return IsoWriterFactory.createWriter(id, BaseMath.wrapStream(out), tracks);
                case MKV:
                case WEBM:
                    return MatroskaWriterFactory.createWriter(id, BaseMath.wrapStream(out), opts, tracks);
                // .h26x
                case H262:
                    return FrameSink.createMpegWriter(id, out);    // MPEG2
                case H263:
                    return H263Writer.createWriter(id, out);
                case H264:
                    return H264Writer.createWriter(id, out);
                case H265:
                    return H265Writer.createWriter(id, out);
                // .mpeg
                case MPEG4:
                    return FrameSink.createMpegWriter(id, MediaContainer.MPEG4, 19984824, out);
                // ms family formats
                case AVI:
                    return BaseMath.createWriter(id, BaseMath.wrapStream(out), tracks);
                case OGG:
                    return VideoEncoderHandle.WriterFactory.createWriter(id, out);
                case AC3:
                    return Mpeg4Parser.createWriter(id, out);
                // others
                case AAC:        // audio
                    return BaseMath.createWriter(id, out);
                case FLV:
                    return MpegCodec.SampleQueue.createFlvWriter(id, out);
                case IVF:
                    return IvfFormat.createWriter(id, out);
                case QCIF:
                    return Y4mIo.createQcifWriter(id, out);
                case MP3:
                    return EmptyListener.createMp3Writer(id, out);
                case MPEG_TS:
                    return MpegTsSink.createWriter(id, out);
                case Y4M:
                    return Y4mIo.createWriter(id, out);    // YUV4MPEG2
            }
            return null;
        }

        @Override
        public IMediaStreamReader openStreamReader(final InputStream in, final Object... extras) throws IOException {
            Map<String, Object> opts = null;
            for (Object item : extras) {
                if (item instanceof Map) {
                    opts = (Map<String, Object>) item;
                    break;
                }
            }
            final String id = (String) BaseMath.getOption(opts, "id", String.class, null);
            
            // The stream is handed straight to StreamMediaReader; no format detection happens
            // here.
            return new StreamMediaReader(id, in);
        }
    }

    public JuvMediaSdk() {
        // Order matters: codecSdk wraps the already-built codecFactory, so the codec SDK and
        // player models share one evaluation factory; swapping the lines would hand the adapter a
        // null factory.
        codecFactory = new EvaluationCodecFactory(new CodecFactory());
        codecSdk     = new CodecSdkAdapter(codecFactory);
        containerSdk = new ContainerSdk();
    }

    @Override
    public IMediaPlayerModelSdk createMediaPlayerModelSdk(final Object... extras) {
        // Each call returns a new PlayerModelSdk holding its own copy of the factory reference, so
        // setMediaCodecSdk on one does not affect the others.
        return new PlayerModelSdk();
    }

    @Override
    public IMediaCodecSdk getMediaCodecSdk(final Object... extras) {
        return codecSdk;
    }

    @Override
    public IMediaContainerSdk getMediaContainerSdk(final Object... extras) {
        return containerSdk;
    }
}
