package com.quanoria.uv.media.java.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.media.core.VideoFrame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Dimension2D;
import javafx.scene.image.Image;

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
        final int[] rgb = new int[192 * 144];
        for (int y = 0; y < 144; ++y)
            for (int x = 0; x < 192; ++x)
                rgb[y * 192 + x] = x < 96 ? 0xFFFF0000 : 0xFF0000FF;
        final CompletableFuture<JfxVideoScreen> screen = new CompletableFuture<>();
        Platform.runLater(() -> screen.complete(new JfxVideoScreen(new Dimension2D(192, 144))));
        new JfxVideoScreenNotifier(screen.get(10, TimeUnit.SECONDS)).onVideoFrame(new VideoFrame(0, 192, 144, rgb));
        final CompletableFuture<Image> shot = new CompletableFuture<>();
        // runs after the notifier's update
        Platform.runLater(() -> shot.complete(screen.join().snapshot(null, null)));
        final Image image = shot.get(10, TimeUnit.SECONDS);
        assertEquals(0xFFFF0000, image.getPixelReader().getArgb(40, 70));
        assertEquals(0xFF0000FF, image.getPixelReader().getArgb(150, 70));
    }
}
