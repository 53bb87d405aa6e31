/*
 * Plays and records through the Java Sound devices found for a given track format. Playback goes
 * through start, planar float writes and stop. Capture reports onStart, each frame and onStop to a
 * listener, and the test thread waits on latches with five-second limits, collecting frames in a
 * concurrent list.
 */
package com.quanoria.uv.media.java.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioPlayback;
import com.quanoria.uv.media.core.IAudioSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs on the machine's Java Sound device (a null ALSA device through the test HOME's .asoundrc). */
class JavaSoundTest {

    @Test
    void playsPcmOnTheDevice() throws Exception {
        // The test takes the first device found for this format and starts it with the same format
        // and a size of 32768.
        final IAudioPlayback[] devices = JavaAudioPlayback.getAudioPlaybackDevices(new AudioTrackInfo(44100, 2));
        assertTrue(devices.length > 0);
        final IAudioPlayback playback = devices[0];
        playback.start(new AudioTrackInfo(44100, 2), 32768);
        final AudioTrackInfo info = playback.getTrackInfo();
        assertEquals(44100, info.rate);
        assertEquals(2, info.channels);
        // 4410 samples are 0.1 s of a 440 Hz sine at 44100 Hz. The same array serves both channels
        // and is written three times.
        final float[] sine = new float[4410];
        for (int i = 0; i < sine.length; ++i) sine[i] = (float) Math.sin(2 * Math.PI * 440 * i / 44100);
        for (int n = 0; n < 3; ++n) playback.write(new FloatArray[] { new FloatArray(sine), new FloatArray(sine) });
        assertTrue(playback.isStarted());
        playback.stop();
        assertFalse(playback.isStarted());
        // After stop, the playback reports no track info as well as not started.
        assertEquals(null, playback.getTrackInfo());
    }

    @Test
    void capturesFramesFromTheDevice() throws Exception {
        final IAudioSource[] devices = JavaAudioSource.getAudioSourceDevices(new AudioTrackInfo(8000, 1));
        assertTrue(devices.length > 0);
        final List<AudioFrame> frames = new CopyOnWriteArrayList<>();
        // One latch per stage: the start, three delivered frames, and the stop.
        final CountDownLatch started = new CountDownLatch(1), threeFrames = new CountDownLatch(3), stopped = new CountDownLatch(1);
        final IAudioSource source = devices[0];
        // 160 samples per frame at 8000 Hz is one frame every 20 ms, so three frames fit well
        // inside the five-second wait.
        source.start(new AudioTrackInfo(8000, 1), 160, new IAudioSource.IListener() {
            public void onStart(final IAudioSource s) { started.countDown(); }
            public void onAudioFrame(final IAudioSource s, final AudioFrame frame) { frames.add(frame); threeFrames.countDown(); }
            public void onAudioFrameTimeout(final IAudioSource s, final long timeout) { }
            public void onStop(final IAudioSource s) { stopped.countDown(); }
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(threeFrames.await(5, TimeUnit.SECONDS));
        // Stopping only after three frames have arrived makes sure that frames.get(0) exists.
        source.stop();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        final AudioFrame frame = frames.get(0);
        assertEquals(8000, frame.rate);
        assertEquals(1, frame.getChannels());
        assertEquals(160, frame.pcm[0].length);
        // the null device records silence
        for (float v : frame.pcm[0].array) assertEquals(0f, v);
    }
}
