/*
 * A Swing window that plays one media file at a time. main schedules show on the event dispatch
 * thread; show builds the buttons, seek bar and screen; and play opens a container reader, builds
 * a JMediaPlayer over it and starts playback. The fields file, reader and player carry the current
 * session. play calls stop first, and stop ends playback and closes the reader, so at most one
 * session is open. Decoded frames go to the screen through the notifier, while the seek bar and
 * time label change only in tasks posted to the Swing thread.
 */
package com.quanoria.uv.media.sdk.example.player;

import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.java.audio.JavaAudioPlayback;
import com.quanoria.uv.media.java.swing.JVideoScreen;
import com.quanoria.uv.media.java.swing.JVideoScreenNotifier;
import com.quanoria.uv.media.player.JMediaPlayer;
import com.quanoria.uv.media.sdk.IMediaSdk;
import com.quanoria.uv.media.sdk.MediaSdkFactory;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import codec2.JuvMediaSdk;

/**
 * The desktop player: a window in which a media file opens and plays through the SDK, with open,
 * play/pause, stop and seek. Run directly, it opens the file named by the first argument.
 */
public final class MediaPlayer {

    private final IMediaSdk            sdk      = MediaSdkFactory.getMediaSdk();
    private final JFrame               frame    = new JFrame(JuvMediaSdk.sdkName());
    private final JVideoScreen         screen   = new JVideoScreen();
    private final JVideoScreenNotifier notifier = new JVideoScreenNotifier(screen);
    /**
     * The range stays 0 to 0 until play sets the maximum to the longest track duration; its value
     * is compared with frame timestamps in the same units.
     */
    private final JSlider              seekBar  = new JSlider(0, 0, 0);
    private final JLabel               status   = new JLabel(" ");

    private File             file;
    private IMediaFileReader reader;
    private JMediaPlayer     player;

    public static void main(final String[] args) {
        // The first argument, when present, names a file to open at start.
        SwingUtilities.invokeLater(() -> new MediaPlayer().show(args.length > 0 ? new File(args[0]) : null));
    }

    private void show(final File initial) {
        final JButton open = new JButton("Open...");
        final JButton play = new JButton("Play/Pause");
        final JButton stop = new JButton("Stop");
        open.addActionListener(e -> {
            final JFileChooser chooser = new JFileChooser(file);
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                play(chooser.getSelectedFile());
            }
        });
        play.addActionListener(e -> {
            // While playing, this toggles pause; otherwise it restarts the last opened file from
            // the beginning through play.
            if (player != null && player.isPlaying()) player.pause(!player.isPaused());
            else if (file != null) play(file);
        });
        stop.addActionListener(e -> stop());
        seekBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent e) {
                // Seeks only on release, so dragging the knob does not seek at every step, and
                // only while a player is active.
                if (player != null && player.isPlaying()) player.seek(seekBar.getValue());
            }
        });
        final JPanel controls = new JPanel(new BorderLayout());
        final JPanel buttons  = new JPanel();
        buttons.add(open);
        buttons.add(play);
        buttons.add(stop);
        buttons.add(status);
        controls.add(seekBar, BorderLayout.NORTH);
        controls.add(buttons, BorderLayout.SOUTH);
        screen.setAutoScaleOnResize(true);
        frame.add(screen, BorderLayout.CENTER);
        frame.add(controls, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Window listeners run before the frame's EXIT_ON_CLOSE handling, so playback stops and
        // the reader closes before the process exits.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                stop();
            }
        });
        frame.setSize(640, 520);
        frame.setVisible(true);
        if (initial != null) play(initial);
    }

    private void play(final File media) {
        // Releases any previous player and reader before the next file is opened.
        stop();
        try {
            reader = sdk.getMediaContainerSdk().openFileReader(media);
            // A null reader means the container layer does not support the file, and file keeps
            // its previous value.
            if (reader == null) {
                status.setText("Unsupported: " + media.getName());
                return;
            }
            file = media;
            long duration = 0;
            // The longest track sets the seek range.
            for (MediaTrackInfo track : reader.getTracksInfo()) duration = Math.max(duration, track.duration);
            seekBar.setMaximum((int) duration);
            player = JMediaPlayer.create(sdk.createMediaPlayerModelSdk().create(reader));
            // Without a sound device the video plays alone.
            if (JavaAudioPlayback.getAudioPlaybackDevices(new AudioTrackInfo(44100, 2)).length > 0) {
                player.setAudioPlayback(new JavaAudioPlayback());
            }
            player.setListener(new JMediaPlayer.ListenerAdapter() {
                @Override
                public void onVideoFrame(final VideoFrame videoFrame, final int[] crop) {
                    notifier.onVideoFrame(videoFrame, crop);
                    SwingUtilities.invokeLater(() -> {
                        // Leaves the knob alone while the user drags it; the label shows minutes
                        // and seconds from millisecond timestamps, so 125000 gives 2:05.
                        if (!seekBar.getValueIsAdjusting()) seekBar.setValue((int) videoFrame.timestamp);
                        status.setText(String.format("%d:%02d", videoFrame.timestamp / 60000, videoFrame.timestamp / 1000 % 60));
                    });
                }

                @Override
                public void onTrackEnd(final MediaTrackInfo trackInfo) {
                    SwingUtilities.invokeLater(() -> status.setText("End"));
                }
            });
            player.startPlayback();
        }
        catch (Exception e) {
            // Any failure from opening through startPlayback ends up as the status text; the next
            // stop releases whatever was already set.
            status.setText(e.toString());
        }
    }

    private void stop() {
        if (player != null) {
            player.stopPlayback();
            player = null;
        }
        if (reader != null) {
            try {
                // A failing close is ignored, and reader is cleared either way.
                reader.close();
            }
            catch (Exception ignore) {
            }
            reader = null;
        }
    }

}
