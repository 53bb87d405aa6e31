/*
 * Plays media fixtures through the SDK at two levels. The first is the player model, pulled one
 * frame at a time with nextVideoFrame and nextAudioFrame and seeked through invoke("seek"). The
 * second is JMediaPlayer, which runs its own playback threads and reports to an Events listener.
 * The tests check frame timestamps against the lists below, pixels against reference images, the
 * event sequence, pausing and seeking, playback without a working audio output, and remote
 * playback fed by FileStreamReader. After stopping a player, threadsEnd checks that its playback
 * threads are gone.
 */
package com.quanoria.uv.media.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.IMediaStreamReader;
import com.quanoria.uv.media.core.IRemoteAccess;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.java.audio.JavaAudioPlayback;
import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioPlayback;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;
import com.quanoria.uv.media.sdk.IMediaPlayerModelSdk;
import com.quanoria.uv.media.sdk.IMediaSdk;
import com.quanoria.uv.media.sdk.codec.AbstractMediaCodecSdk;
import com.quanoria.uv.media.sdk.codec.AbstractVideoCodecSdk;
import com.quanoria.uv.media.sdk.MediaSdkFactory;
import com.quanoria.uv.media.util.InterleavedTrackSamplesIterator;
import com.quanoria.uv.stream.MediaData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Playback through the SDK of a 0.4 s WebM (VP8 64x48 at 25 fps, Vorbis mono 22050 Hz). ffprobe
 * gives the video frames at 23, 63, ..., 383 ms, key frames at 23 and 223. pcm.avi holds 0.2 s of
 * MJPEG 64x48 at 25 fps and PCM mono 8000 Hz. qrle.mov holds the first two frames of ffmpeg's
 * testsrc at 64x48 in QuickTime RLE (24-bit), mrle.avi the key frame and first delta frame of
 * video/mrle8.packets with the palette video/palette.bgra, wrapped by hand.
 */
class SdkPlaybackTest {

    /**
     * Timestamps in ms of the ten VP8 frames of av.webm, 40 ms apart as at 25 fps.
     */
    private static final List<Long> VIDEO = List.of(23L, 63L, 103L, 143L, 183L, 223L, 263L, 303L, 343L, 383L);

    /**
     * A relative path resolved against the working directory, so the tests expect to run from the
     * project root.
     */
    private static final File FIXTURE = new File("src/test/resources/player/av.webm");

    /**
     * 1 s of {@code testsrc=size=64x48:rate=10} and {@code sine=sample_rate=8000} as {@code -c:v libx264
     * -pix_fmt yuv420p -g 5 -c:a aac -b:a 8k -ac 1}: pictures shown in the order I B B B P, stored in the
     * order I P B B B, twice, which the reader puts at 200, 300, ..., 1100 ms.
     */
    private static final File B_FRAMES = new File("src/test/resources/player/h264.mp4");

    /**
     * Ten pictures at 10 fps are 100 ms apart; the first one falls at 200.
     */
    private static final List<Long> B_FRAMES_VIDEO = List.of(200L, 300L, 400L, 500L, 600L, 700L, 800L, 900L, 1000L, 1100L);

    /**
     * One SDK per test instance, which supplies the readers, models and players.
     */
    private final IMediaSdk sdk = MediaSdkFactory.getMediaSdk();

    private IMediaFileReader open() throws IOException {
        return open(FIXTURE);
    }

    /**
     * The container SDK picks a reader for the file. A null reader fails here rather than later
     * inside create.
     */
    private IMediaFileReader open(final File file) throws IOException {
        final IMediaFileReader reader = sdk.getMediaContainerSdk().openFileReader(file);
        assertNotNull(reader);
        return reader;
    }

    @Test
    void modelGivesFramesInTimeOrderAndSeeks() throws Exception {
        final IMediaPlayerModel model = sdk.createMediaPlayerModelSdk().create(open());
        model.start();
        final List<Long> video = new ArrayList<>();
        // Twenty calls leave room for null results, which are skipped; exactly the ten frames must
        // come out, in order.
        for (int i = 0; i < 20; ++i) {
            final VideoFrame frame = model.nextVideoFrame(new int[4]);
            if (frame == null) continue;
            assertEquals(64, frame.width);
            assertEquals(48, frame.height);
            video.add(frame.timestamp);
        }
        assertEquals(VIDEO, video);
        AudioFrame audio, first = null;
        long last = -1;
        // Calls continue until at least one frame has arrived, then stop at the first null.
        // Timestamps must rise strictly.
        while ((audio = model.nextAudioFrame()) != null || first == null) {
            if (audio == null) continue;
            if (first == null) first = audio;
            assertTrue(audio.timestamp > last);
            last = audio.timestamp;
        }
        assertEquals(22050, first.rate);
        assertEquals(1, first.getChannels());
        // the seek decodes from the key frame at 23 up to the first frame at or after 200
        model.invoke("seek", 200L);
        assertEquals(223L, model.nextVideoFrame(new int[4]).timestamp);
        model.release();
    }

    @Test
    void modelGivesReorderedFramesOnceInDisplayOrderAndSeeksToTheTarget() throws Exception {
        final IMediaPlayerModel model = sdk.createMediaPlayerModelSdk().create(open(B_FRAMES));
        model.start();
        final List<VideoFrame> frames = new ArrayList<>();
        final List<Integer> pixels = new ArrayList<>();
        // Reads until the model returns null, which marks the end of the file here.
        for (VideoFrame frame; (frame = model.nextVideoFrame(new int[4])) != null; ) {
            frames.add(frame);
            // A hash of each frame's pixels, taken as the frame is handed out.
            pixels.add(java.util.Arrays.hashCode(frame.rgb));
        }
        assertEquals(B_FRAMES_VIDEO, frames.stream().map(frame -> frame.timestamp).toList());
        // later decodes leave the pixels of the frames handed out as they were
        assertEquals(pixels, frames.stream().map(frame -> java.util.Arrays.hashCode(frame.rgb)).toList());
        // the targets are B pictures, decoded after the P picture at 600; the second seek comes
        // while the decoder holds that P picture, which does not show
        model.invoke("seek", 300L);
        assertEquals(300L, model.nextVideoFrame(new int[4]).timestamp);
        model.invoke("seek", 400L);
        assertEquals(400L, model.nextVideoFrame(new int[4]).timestamp);
        model.release();
    }

    @Test
    void modelDecodesWithTheCallersCodecSdkUnderTheWatermark() throws Exception {
        final List<Integer> decoded = new CopyOnWriteArrayList<>();
        final IMediaCodecSdk callers = new AbstractVideoCodecSdk() {
            // This decoder handles VP8 only, and the SDK offers no encoders.
            public boolean hasVideoDecoder(final int codec) { return codec == VideoCodec.VP8; }
            public boolean hasVideoEncoder(final int codec) { return false; }
            public IVideoEncoder createVideoEncoder(final int codec, final VideoTrackInfo info) { return null; }

            public IVideoDecoder createVideoDecoder(final int codec, final byte[] config, final VideoTrackInfo info) {
                return codec != VideoCodec.VP8 ? null : new AbstractMediaCodecSdk.AbstractVideoDecoder() {
                    public int id() { return codec; }

                    // Records the sample size and returns a 320x240 grey picture whatever the
                    // input. A 320-wide frame can therefore only come from this decoder, because
                    // the file's pictures are 64x48.
                    public void decodeFrame(final Object tag, final ByteArray data, final ICallback cb) {
                        decoded.add(data.length);
                        final int[] grey = new int[320 * 240];
                        java.util.Arrays.fill(grey, 0xFF808080);
                        cb.onDecodedFrame(new VideoFrame(0, 320, 240, grey));
                    }
                };
            }
        };
        final IMediaPlayerModelSdk models = sdk.createMediaPlayerModelSdk();
        // The codec SDK is set on the model factory before create, so the model made here decodes
        // with it.
        models.setMediaCodecSdk(callers);
        final IMediaPlayerModel model = models.create(open());
        model.start();
        assertEquals(23, model.nextVideoFrame(new int[4]).timestamp);
        final VideoFrame frame = model.nextVideoFrame(new int[4]);
        assertEquals(63, frame.timestamp);
        assertEquals(320, frame.width);
        // Two frames were requested and two samples were decoded.
        assertEquals(2, decoded.size());
        // the evaluation watermark's blue bar is drawn over the caller's grey picture (from the
        // second frame on: the first one's bar would start left of the picture)
        assertTrue(java.util.Arrays.stream(frame.rgb).filter(p -> p == 0xFF0000FF).count() > 1000);
        model.release();
    }

    @Test
    void modelDecodesQuickTimeRleAndMrleWithTheTrackFormat() throws Exception {
        // Each pair is a container file and a PNG of its first frame.
        final String[][] files = {{"qrle.mov", "testsrc_1.png"}, {"mrle.avi", "mrle_1.png"}};
        for (final String[] file : files) {
            final IMediaPlayerModel model = sdk.createMediaPlayerModelSdk().create(open(new File("src/test/resources/player/" + file[0])));
            model.start();
            final VideoFrame first = model.nextVideoFrame(new int[4]);
            final java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new File("src/test/resources/video/" + file[1]));
            assertEquals(image.getWidth(), first.width);
            assertEquals(image.getHeight(), first.height);
            final int[] expected = image.getRGB(0, 0, first.width, first.height, null, 0, first.width);
            for (int i = 0; i < expected.length; i++) {
                // Only the RGB bits are compared, so alpha may differ.
                assertEquals(expected[i] & 0xFFFFFF, first.rgb[i] & 0xFFFFFF, file[0] + " pixel " + i);
            }
            // The second frame of both files falls at 100 ms.
            assertEquals(100, model.nextVideoFrame(new int[4]).timestamp);
            model.release();
        }
    }

    /**
     * Records in thread-safe lists what the player's threads report.
     */
    static final class Events extends JMediaPlayer.ListenerAdapter {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Long> video = new CopyOnWriteArrayList<>();
        final List<AudioFrame> audio = new CopyOnWriteArrayList<>();
        final CountDownLatch videoEnd = new CountDownLatch(1);
        /**
         * The test thread replaces this latch between steps while the playback threads count it
         * down, so it is volatile.
         */
        volatile CountDownLatch frames = new CountDownLatch(1);

        /**
         * Event names, "start", "tracksN/M" and "stop" all go into the one list, in arrival order.
         */
        @Override public void onEvent(final String name, final Object data) { events.add(name); }
        @Override public void onPlaybackStart(final String name, final boolean live) { events.add("start"); }
        /**
         * N is the number of tracks passed, M the number of all tracks.
         */
        @Override public void onTracks(final MediaTrackInfo[] tracks, final MediaTrackInfo[] all) { events.add("tracks" + tracks.length + "/" + all.length); }
        @Override public void onPlaybackStop(final String name, final boolean live) { events.add("stop"); }
        @Override public void onAudioFrame(final AudioFrame frame) { audio.add(frame); }

        @Override
        public void onVideoFrame(final VideoFrame frame, final int[] crop) {
            video.add(frame.timestamp);
            frames.countDown();
        }

        @Override
        public void onTrackEnd(final MediaTrackInfo track) {
            // Only the end of the video track releases videoEnd; the end of the audio track does
            // not.
            if (track.type == MediaTrackInfo.VIDEO) videoEnd.countDown();
        }
    }

    @Test
    void playsTheFileFromStartToStop() throws Exception {
        // The create without a flag is used for local files; the remote tests call create(true,
        // model).
        final JMediaPlayer player = JMediaPlayer.create(sdk.createMediaPlayerModelSdk().create(open()));
        final Events events = new Events();
        player.setListener(events);
        player.setAudioPlayback(new JavaAudioPlayback());
        // videoEnd allows up to 10 s for all ten frames of the 0.4 s file.
        assertTrue(player.startPlayback());
        assertTrue(events.videoEnd.await(10, TimeUnit.SECONDS));
        player.stopPlayback();
        assertEquals(VIDEO, events.video);
        assertTrue(events.audio.size() > 0);
        // For a local file onEvent receives nothing, while a remote player reports
        // "remote.connecting" and "remote.open.success" after "start".
        assertEquals(List.of("start", "tracks2/2", "stop"), events.events);
    }

    private static boolean threadsEnd(final JMediaPlayer player) throws InterruptedException {
        // Matches threads whose names end in "-playback-" plus the model's source.
        final String suffix = "-playback-" + player.getModel().getSource();
        // Polls up to 200 times, 10 ms apart, for about 2 s in all.
        for (int i = 0; i < 200; ++i) {
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith(suffix))) return true;
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    void pausesSeeksWhilePausedAndStopsWhilePaused() throws Exception {
        final JMediaPlayer player = JMediaPlayer.create(sdk.createMediaPlayerModelSdk().create(open()));
        final Events events = new Events();
        player.setListener(events);
        player.startPlayback();
        // Waits for the first shown frame before pausing.
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        player.pause(true);
        // The first 100 ms lets a frame already on its way arrive; during the next 200 ms no frame
        // may appear.
        Thread.sleep(100);
        final int shown = events.video.size();
        Thread.sleep(200);
        assertEquals(shown, events.video.size());
        // a seek while paused shows the frame at the target and stays paused
        events.frames = new CountDownLatch(1);
        player.seek(300);
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        // 303 ms is the first frame at or after 300.
        assertEquals(303L, events.video.get(events.video.size() - 1));
        assertTrue(player.isPaused());
        // A paused player must still stop and end its threads.
        assertTrue(player.stopPlayback());
        assertTrue(threadsEnd(player));
    }

    @Test
    void videoPlaysBesidePcmAudioWhenTheAudioOutputCannotStartOrIsNotSet() throws Exception {
        // the PCM track of this AVI plays beside the video
        JMediaPlayer player = JMediaPlayer.create(sdk.createMediaPlayerModelSdk().create(open(new File("src/test/resources/player/pcm.avi"))));
        Events events = new Events();
        player.setListener(events);
        player.setAudioPlayback(new JavaAudioPlayback());
        player.startPlayback();
        assertTrue(events.videoEnd.await(5, TimeUnit.SECONDS));
        player.stopPlayback();
        // 0.2 s at 25 fps gives five frames, 40 ms apart from 0.
        assertEquals(List.of(0L, 40L, 80L, 120L, 160L), events.video);
        assertTrue(threadsEnd(player));
        // an output device that cannot start
        player = JMediaPlayer.create(sdk.createMediaPlayerModelSdk().create(open()));
        events = new Events();
        player.setListener(events);
        player.setAudioPlayback(new IAudioPlayback() {
            public Object invoke(final String name, final Object... args) { return null; }
            public String getName() { return "busy"; }
            public AudioTrackInfo getTrackInfo() { return null; }
            public boolean isStarted() { return false; }
            public void write(final FloatArray[] pcm) { }
            public void stop() { }

            // start fails as a line that is in use would, and video must still play to its end.
            public void start(final AudioTrackInfo info, final int size) throws Exception {
                throw new javax.sound.sampled.LineUnavailableException("busy");
            }
        });
        player.startPlayback();
        assertTrue(events.videoEnd.await(5, TimeUnit.SECONDS));
        // the pause barrier still has its audio party
        player.pause(true);
        Thread.sleep(50);
        player.stopPlayback();
        assertEquals(VIDEO, events.video);
        assertTrue(threadsEnd(player));
        // no IAudioPlayback set, as on a machine without sound
        player = JMediaPlayer.create(sdk.createMediaPlayerModelSdk().create(open()));
        events = new Events();
        player.setListener(events);
        // Started without setAudioPlayback.
        player.startPlayback();
        assertTrue(events.videoEnd.await(5, TimeUnit.SECONDS));
        player.stopPlayback();
        assertEquals(VIDEO, events.video);
        assertTrue(threadsEnd(player));
    }

    /** A stream reader that hands on a file reader's samples in time order, in real time or all at once, from its own thread. */
    static final class FileStreamReader implements IMediaStreamReader {
        /**
         * The file reader whose tracks, samples and container are passed on.
         */
        private final IMediaFileReader file;
        /**
         * When true, each sample waits until its timestamp; when false, samples are passed on
         * without waiting.
         */
        private final boolean realTime;

        FileStreamReader(final IMediaFileReader file) { this(file, true); }

        FileStreamReader(final IMediaFileReader file, final boolean realTime) {
            this.file = file;
            this.realTime = realTime;
        }

        @Override
        public void open(final IRemoteAccess.IListener l) {
            // The listener is cast to the stream reader's own listener type, so callers must pass
            // one of that kind.
            final IMediaStreamReader.IListener listener = (IMediaStreamReader.IListener) l;
            new Thread(() -> {
                // Success is reported with av.webm's name whatever file is wrapped, followed by
                // the file's tracks.
                listener.onOpenSuccess(FIXTURE.getName());
                final MediaTrackInfo[] tracks = file.getTracksInfo();
                listener.onMediaTracks(tracks);
                @SuppressWarnings("unchecked")
                final Iterator<IMedia.ITrackSample>[] each = new Iterator[tracks.length];
                // One iterator per track, each starting at time 0.
                for (int i = 0; i < tracks.length; ++i) each[i] = file.getTrackSamples(tracks[i], 0);
                // samples arrive in real time, as from a live source, or all at once
                final long start = System.nanoTime();
                new InterleavedTrackSamplesIterator(each).forEachRemaining(sample -> {
                    // The wait in ms is the sample's timestamp minus the time since start: a
                    // sample at 303 ms with 250 ms gone waits 53 ms. A late sample, or any sample
                    // when realTime is false, waits 0.
                    final long wait = realTime ? sample.getTimestamp() - (System.nanoTime() - start) / 1000000 : 0;
                    try {
                        if (wait > 0) Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                    listener.onMediaSample(sample);
                });
            }, "stream-" + FIXTURE.getName()).start();
        }

        /**
         * close does nothing; the thread runs until the samples run out.
         */
        @Override public void close(final String reason) { }
        /**
         * Sample reads and iterators are passed straight to the file reader.
         */
        @Override public MediaData readTrackSample(final IMedia.ITrackSample sample) throws IOException { return file.readTrackSample(sample); }
        @Override public com.quanoria.io.ByteArray readTrackSample(final IMedia.ITrackSample sample, final byte[] buffer, final int offset) throws IOException { return file.readTrackSample(sample, buffer, offset); }
        @Override public Iterator<IMedia.ITrackSample> getTrackSamples(final MediaTrackInfo track, final long start) { return file.getTrackSamples(track, start); }
        @Override public Object invoke(final String name, final Object... args) { return null; }
        @Override public MediaContainer getContainer() { return file.getContainer(); }
        /**
         * The remote test waits for threads whose names end in "-playback-" followed by this id.
         */
        @Override public String id() { return "stream-" + FIXTURE.getName(); }
    }

    @Test
    void remotePlayerShowsEveryReorderedFrame() throws Exception {
        // in real time with no initial buffer, and all at once with a 500 ms one, where the queue's
        // samples in decode order must not count as an empty queue
        for (final boolean realTime : new boolean[] {true, false}) {
            // create(true, ...) makes a remote player over a stream of h264.mp4.
            final JMediaPlayer player = JMediaPlayer.create(true, sdk.createMediaPlayerModelSdk().create(new FileStreamReader(open(B_FRAMES), realTime)));
            // 0 ms of initial buffer for real-time delivery, 500 ms when every sample arrives at
            // once.
            player.getModel().invoke("setPlaybackInitialBufferLength", realTime ? 0L : 500L);
            final Events events = new Events();
            player.setListener(events);
            player.startPlayback();
            // Polls for up to 3 s, 10 ms at a time, until ten frames have been shown.
            for (int i = 0; i < 300 && events.video.size() < 10; ++i) Thread.sleep(10);
            player.stopPlayback();
            // Every picture shows exactly once, in display order.
            assertEquals(B_FRAMES_VIDEO, events.video);
            assertTrue(threadsEnd(player));
        }
    }

    @Test
    void remotePlayerPlaysAStreamReader() throws Exception {
        final IMediaPlayerModel model = sdk.createMediaPlayerModelSdk().create(new FileStreamReader(open()));
        // the whole stream is shorter than the default 2 s buffer
        model.invoke("setPlaybackInitialBufferLength", 100L);
        final JMediaPlayer player = JMediaPlayer.create(true, model);
        assertTrue(player.isRemote());
        final Events events = new Events();
        player.setListener(events);
        player.setAudioPlayback(new JavaAudioPlayback());
        player.startPlayback();
        // Polls for up to 5 s until five frames have been shown.
        for (int i = 0; i < 500 && events.video.size() < 5; ++i) Thread.sleep(10);
        // past the end of the 0.4 s stream, where the drained queues wait for more data
        Thread.sleep(1000);
        player.stopPlayback();
        // the playback threads end, also when they wait for the buffer to refill
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().endsWith("-playback-stream-av.webm")); ++i) Thread.sleep(10);
        // After the polling, no playback thread of this stream may remain.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("-playback-stream-av.webm")));
        assertTrue(events.video.size() >= 5);
        // The first five shown frames carry the file's first five timestamps.
        assertEquals(VIDEO.subList(0, 5), events.video.subList(0, 5));
        // Remote playback reports the connecting and open events between the start and the tracks.
        assertEquals(List.of("start", "remote.connecting", "remote.open.success", "tracks2/2"), events.events.subList(0, 4));
    }
}
