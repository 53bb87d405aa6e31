package com.quanoria.uv.media.java.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.media.core.VideoFrame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Dimension2D;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import org.junit.jupiter.api.Test;

/** The JavaFX screen is fed through its notifier and its canvas is read back with a snapshot. */
class JfxVideoScreenTest {

    @Test
    void showsTheNotifiedFrameOnItsCanvas() throws Exception {
        final CountDownLatch up = new CountDownLatch(1);
        try {
            Platform.startup(up::countDown);
        } catch (IllegalStateException alreadyRunning) {
            up.countDown();
        }
        assertTrue(up.await(10, TimeUnit.SECONDS));
        // above the default 160x120 display size, and below it, where the canvas keeps that size
        for (final int width : new int[] {192, 64}) {
            final int height = width * 3 / 4;
            final int[] rgb = new int[width * height];
            for (int y = 0; y < height; ++y)
                for (int x = 0; x < width; ++x)
                    rgb[y * width + x] = x < width / 2 ? 0xFFFF0000 : 0xFF0000FF;
            final CompletableFuture<JfxVideoScreen> screen = new CompletableFuture<>();
            Platform.runLater(() -> screen.complete(new JfxVideoScreen(new Dimension2D(width, height))));
            new JfxVideoScreenNotifier(screen.get(10, TimeUnit.SECONDS)).onVideoFrame(new VideoFrame(0, width, height, rgb));
            final CompletableFuture<Image> shot = new CompletableFuture<>();
            // runs after the notifier's update
            Platform.runLater(() -> shot.complete(screen.join().snapshot(null, null)));
            final Image image = shot.get(10, TimeUnit.SECONDS);
            assertEquals(0xFFFF0000, image.getPixelReader().getArgb(width / 4, height / 2));
            assertEquals(0xFF0000FF, image.getPixelReader().getArgb(width * 3 / 4, height / 2));
        }
    }

    /** A three-second period, beyond an int of nanoseconds: halfway through it shows the second of two frames. */
    @Test
    void animationOverlayCyclesOverALongPeriod() {
        final Image[] frames = {new WritableImage(1, 1), new WritableImage(1, 1)};
        final JfxVideoScreen.AnimationOverlay overlay = new JfxVideoScreen.AnimationOverlay("a", new Point2D(0, 0), 3000, frames);
        overlay.reset(0);
        assertEquals(frames[1], overlay.frame(1_500_000_000L));
        assertEquals(frames[0], overlay.frame(3_100_000_000L));
    }
}
