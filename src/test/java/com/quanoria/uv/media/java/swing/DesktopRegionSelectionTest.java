package com.quanoria.uv.media.java.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The region picker on the (Xvfb) desktop: its border on screen and the region it reports. */
class DesktopRegionSelectionTest {

    @Test
    void showsTheRegionsBorderAndReportsItsBounds() throws Exception {
        final List<Rectangle> changes = new CopyOnWriteArrayList<>();
        final DesktopRegionSelection[] selection = new DesktopRegionSelection[1];
        SwingUtilities.invokeAndWait(() -> {
            selection[0] = new DesktopRegionSelection();
            selection[0].setListener(changes::add);
            selection[0].setBounds(100, 100, 320, 240);
            selection[0].setBounds(100, 100, 320, 240);
            selection[0].setVisible(true);
        });
        try {
            assertEquals(List.of(new Rectangle(100, 100, 320, 240)), changes);
            final Robot robot = new Robot();
            robot.waitForIdle();
            Thread.sleep(300);
            robot.waitForIdle();
            // the left strip (x 96..99, y 96..343): border colour between the orange handles
            assertEquals(Color.RED, robot.getPixelColor(97, 156));
            assertEquals(Color.ORANGE, robot.getPixelColor(97, 220));
            // a region below the minimum size grows to it
            SwingUtilities.invokeAndWait(() -> selection[0].setBounds(10, 20, 30, 40));
            assertEquals(new Rectangle(10, 20, 320, 240), changes.get(1));
        } finally {
            SwingUtilities.invokeAndWait(selection[0]::dispose);
        }
    }
}
