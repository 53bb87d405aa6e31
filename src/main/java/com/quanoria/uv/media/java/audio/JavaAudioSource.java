/*
 * Captures audio from a Java Sound TargetDataLine on a background thread and hands it to a
 * listener as frames of per-channel float samples. start opens the line on the chosen mixer or the
 * default one, records the format the line reports, sets the started flag and launches a
 * CaptureTask. The task starts the line, repeatedly fills a fixed-size block, deinterleaves it and
 * calls onAudioFrame, then closes the line and calls onStop. stop only clears the flag and the
 * track info, so the capture thread closes the line after its current block completes. started and
 * line are volatile because the capture thread reads them.
 */
package com.quanoria.uv.media.java.audio;

import com.quanoria.IInvocable;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioSource;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import codec2.BaseMath;

public final class JavaAudioSource implements IAudioSource
{

    /**
     * Each start call runs one task on its own thread, so onStart, every onAudioFrame and onStop
     * are called on that thread.
     */
    final class CaptureTask implements Runnable
    {
        private JavaAudioSource owner;
        private final int samples;
        private final IAudioSource.IListener listener;
        private final TargetDataLine line;

        public CaptureTask(IAudioSource.IListener listener, int samples)
        {
            owner        = JavaAudioSource.this;
            // The line is captured at construction so the loop can tell when a later start has
            // replaced the owner's line and this task must end.
            this.line     = owner.line;
            this.listener = listener;
            this.samples  = samples;
        }
        
        @Override
        public final void run()
        {
            listener  .onStart(owner);
            /* kept locally, stop() clears the owner's track info while a read may still be pending */
            final AudioTrackInfo info = owner .trackInfo;
            // Two bytes per sample per channel: 160 samples of stereo give a 640-byte block.
            final byte[] buf = new byte[ (samples*info.channels) << 1 ];
            // line.start() runs once before the first pass; the loop ends when started is cleared
            // or the owner's line is a different instance.
            for (line.start(); owner .started && owner .line == line; )
            {
                // The timestamp is taken before the block read begins, so it marks when reading of
                // this frame started.
                long ts = System.nanoTime();
                // read may return fewer bytes than asked, so the block is refilled until complete;
                // a stop request is noticed only after this inner loop finishes.
                for (int i = 0; i < buf.length; )
                {
                    i += line.read(buf, i, buf.length - i);
                }
                final float [][] audioIn = new float [info.channels][samples];
                BaseMath.deinterleave(audioIn, buf, 0, buf.length, info.channels);
                final FloatArray [] arr  = new FloatArray [audioIn.length];
                for (int i = 0; i < audioIn.length; ++i)
                {
                    arr [  i] = new FloatArray(audioIn[i]);
                } 
                listener
                 .onAudioFrame(owner, new AudioFrame(ts, info.rate, arr));
            }
            // The task, not stop, closes its line, and only after leaving the loop.
            BaseMath.closeLine(line);
            listener  .onStop (owner);
        }
        
    }
    
    private final Mixer        mixer;
    private volatile boolean   started   = false;
    private AudioTrackInfo     trackInfo = null;
    private volatile TargetDataLine line = null;
    
    public static IAudioSource[] getAudioSourceDevices(AudioTrackInfo trackInfo)
    {
        // Same mixer probing as for playback, but for capture lines; a mixer that throws is
        // skipped by the empty catch.
        final DataLine.Info lineInfo = new DataLine.Info(TargetDataLine.class, BaseMath.toAudioFormat(trackInfo));
        final Mixer.Info [] mixerInfo = AudioSystem.getMixerInfo();
        final List<IAudioSource> list = new ArrayList<IAudioSource>(mixerInfo.length);
        Mixer mixer;
        for (int i = 0; i < mixerInfo.length; ++i)
        {
            try
            {
                if ( (mixer = AudioSystem.getMixer(mixerInfo[i])) != null
                     && mixer.isLineSupported(lineInfo))
                {
                    mixer.getLine(lineInfo);
                    if (! BaseMath.isExcluded(mixer))
                    {
                        list.add(new JavaAudioSource(mixer));
                    }
                }
            }
            catch(Exception localException)
            {
            }
        }
        return list.toArray(
                    new IAudioSource[list.size()]);
    }
    
    public JavaAudioSource()
    {
        this(null);
    }

    public JavaAudioSource(Mixer mixer)
    {
        this.mixer = mixer;
    }
    
    @Override
    public final Object invoke(String callRequest, Object... params)
            throws Exception
    {
        return IInvocable.Method.throwMethodIsNotSupported(callRequest);
    }    
    
    @Override
    public final String getName()
    {
        return BaseMath.mixerName(mixer);
    }

    @Override
    public final AudioTrackInfo getTrackInfo()
    {
        return trackInfo;
    }

    @Override
    public final boolean isStarted()
    {
        return started;
    }

    @Override
    public final void start(AudioTrackInfo trackInfo, int audioSamplesInterval, IAudioSource.IListener listener)
            throws Exception
    {
        // A second start while running is ignored, along with its track info and listener.
        if (started)
        {
            return;
        }
        final AudioFormat format = BaseMath.toAudioFormat(trackInfo);
        line = mixer == null
               ? AudioSystem.getTargetDataLine(format)
               : AudioSystem .getTargetDataLine(format, mixer.getMixerInfo());
        line         .open(format);
        this .trackInfo = BaseMath.toTrackInfo(line.getFormat());
        // started is set only after open returns, so a failing open leaves started false.
        started = true;

        final Thread bgwk = new Thread(new CaptureTask(listener, audioSamplesInterval),
                                       "audio-source-"
                                     + getName());
        bgwk     .setPriority(Thread.NORM_PRIORITY);
        bgwk     .start();
    }

    @Override
    public final void stop()
    {
        if (! started)
        {
            return;
        }
        // After stop followed by start, the old task exits because the owner's line has changed,
        // and it closes its own line.
        started   =  false;
        trackInfo = null;
    }

    @Override
    public final boolean equals(Object anObject)
    {
        if (anObject == null)
        {
            return false;
        }
        if (anObject == this)
        {
            return true;
        }
        if (! (anObject instanceof JavaAudioSource))
        {
            return false;
        }
        return BaseMath.sameMixer(mixer, ((JavaAudioSource) anObject).mixer);
    }

    @Override
    public final int hashCode()
    {
        return mixer == null ? 0 : mixer.hashCode();
    }
    
    @Override
    public final String toString()
    {
        return getName();
    }
    

}
