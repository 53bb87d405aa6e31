package codec2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.java.audio.JavaAudioPlayback;
import com.quanoria.uv.media.player.AbstractMediaPlayerModel;
import com.quanoria.uv.media.player.JMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The threaded player on a model that hands out ten 40 ms video frames and, when asked, 40 ms audio
 * frames: its events, pause, seek and stop, and the cases that used to hang.
 */
class MediaPlayerImplTest {

    static final class FrameModel extends AbstractMediaPlayerModel {
        private final boolean audioTrack, audioFrames;
        private volatile int video, audio;

        FrameModel(final String source, final boolean audioTrack, final boolean audioFrames) {
            super(source);
            this.audioTrack = audioTrack;
            this.audioFrames = audioFrames;
        }

        @Override
        public void start() {
            final MediaTrackInfo v = new MediaTrackInfo(1, MediaTrackInfo.VIDEO, 0, null);
            final MediaTrackInfo[] tracks = audioTrack
                    ? new MediaTrackInfo[] { new MediaTrackInfo(0, MediaTrackInfo.AUDIO, 0, null), v }
                    : new MediaTrackInfo[] { v };
            notifyTracks(false, tracks, tracks);
        }

        @Override
        public Object invoke(final String name, final Object... args) {
            if ("seek".equals(name)) video = audio = (int) ((Long) args[0] / 40);
            return null;
        }

        @Override
        public VideoFrame nextVideoFrame(final int[] crop) {
            return video < 10 ? new VideoFrame(40L * video++, 4, 4, new int[16]) : null;
        }

        @Override
        public AudioFrame nextAudioFrame() {
            if (!audioFrames || audio >= 10) return null;
            return new AudioFrame(40L * audio++, 8000, new FloatArray[] { new FloatArray(new float[320]) });
        }
    }

    static final class Events extends JMediaPlayer.ListenerAdapter {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Long> video = new CopyOnWriteArrayList<>(), audio = new CopyOnWriteArrayList<>();
        final CountDownLatch videoEnd = new CountDownLatch(1);
        volatile CountDownLatch frames = new CountDownLatch(1);

        @Override public void onPlaybackStart(final String name, final boolean live) { events.add("start"); }
        @Override public void onPlaybackStop(final String name, final boolean live) { events.add("stop"); }
        @Override public void onAudioFrame(final AudioFrame frame) { audio.add(frame.timestamp); }

        @Override
        public void onVideoFrame(final VideoFrame frame, final int[] crop) {
            video.add(frame.timestamp);
            frames.countDown();
        }

        @Override
        public void onTrackEnd(final MediaTrackInfo track) {
            events.add("end" + track.type);
            if (track.type == MediaTrackInfo.VIDEO) videoEnd.countDown();
        }
    }

    private static boolean threadsEnd(final String source) throws InterruptedException {
        for (int i = 0; i < 200; ++i) {
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("-playback-" + source))) return true;
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    void playsFromStartToStopWithTheListenersEvents() throws Exception {
        final JMediaPlayer player = JMediaPlayer.create(new FrameModel("play", true, true));
        final Events events = new Events();
        player.setListener(events);
        player.setAudioPlayback(new JavaAudioPlayback());
        final long start = System.nanoTime();
        assertTrue(player.startPlayback());
        assertTrue(events.videoEnd.await(5, TimeUnit.SECONDS));
        // ten frames 40 ms apart are shown in time, not all at once
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        assertTrue(player.stopPlayback());
        assertFalse(player.isPlaying());
        assertTrue(threadsEnd("play"));
        assertEquals(List.of(0L, 40L, 80L, 120L, 160L, 200L, 240L, 280L, 320L, 360L), events.video);
        assertEquals(10, events.audio.size());
        assertEquals("start", events.events.get(0));
        assertEquals("stop", events.events.get(events.events.size() - 1));
        assertTrue(events.events.contains("end1") && events.events.contains("end0"));
    }

    @Test
    void pausesSeeksAndStopsWhilePaused() throws Exception {
        final JMediaPlayer player = JMediaPlayer.create(new FrameModel("pause", false, false));
        final Events events = new Events();
        player.setListener(events);
        player.startPlayback();
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        player.pause(true);
        Thread.sleep(100);
        final int shown = events.video.size();
        Thread.sleep(200);
        assertEquals(shown, events.video.size());
        // a seek while paused shows the frame at the target and stays paused
        events.frames = new CountDownLatch(1);
        player.seek(320);
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        assertEquals(320L, events.video.get(events.video.size() - 1));
        assertTrue(player.stopPlayback());
        assertTrue(threadsEnd("pause"));
    }

    @Test
    void videoPlaysWhenTheAudioTrackGivesNoFramesOrHasNoPlayback() throws Exception {
        for (boolean withPlayback : new boolean[] { true, false }) {
            final String source = "silent" + withPlayback;
            final JMediaPlayer player = JMediaPlayer.create(new FrameModel(source, true, false));
            final Events events = new Events();
            player.setListener(events);
            if (withPlayback) player.setAudioPlayback(new JavaAudioPlayback());
            player.startPlayback();
            assertTrue(events.videoEnd.await(5, TimeUnit.SECONDS), source);
            assertEquals(10, events.video.size());
            player.stopPlayback();
            assertTrue(threadsEnd(source));
        }
    }
}
