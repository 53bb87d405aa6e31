/*
 * Plays audio through a Java Sound SourceDataLine, either on one chosen mixer or, with a null
 * mixer, on the system default. The static enumeration wraps each mixer that supports a source
 * line in the requested format. start opens and starts a line, write converts per-channel float
 * samples to interleaved 16-bit PCM and queues them, and stop closes the line and clears state.
 * write does nothing before start or after stop, because it checks the line first.
 */
package com.quanoria.uv.media.java.audio;

import com.quanoria.IInvocable;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioPlayback;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import codec2.BaseMath;

public final class JavaAudioPlayback implements IAudioPlayback
{

    private final Mixer          mixer;
    private SourceDataLine       line      = null;
    private AudioTrackInfo       trackInfo = null;
    
    public static IAudioPlayback[] getAudioPlaybackDevices(AudioTrackInfo trackInfo)
    {
        // The line type and format built here decide which mixers qualify; a mixer whose lookup or
        // getLine throws is left out by the empty catch below.
        final DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, BaseMath.toAudioFormat(trackInfo));
        final Mixer.Info [] mixerInfo = AudioSystem.getMixerInfo();
        final List<IAudioPlayback> list = new ArrayList<IAudioPlayback>(mixerInfo.length);
        Mixer mixer;
        for (int i = 0; i < mixerInfo.length; ++i)
        {
            try
            {
                if ( (mixer = AudioSystem.getMixer(mixerInfo[i])) != null
                     && mixer.isLineSupported(lineInfo))
                {
                    // The returned line is neither kept nor opened; the call only has to succeed
                    // for the mixer to be listed.
                    mixer.getLine(lineInfo);
                    if (! BaseMath.isExcluded(mixer))
                    {
                        list.add(new JavaAudioPlayback(mixer));
                    }
                }
            }
            catch(Exception localException)
            {
            }
        }
        return list.toArray(
                    new IAudioPlayback[list.size()]);
    }
    
    public JavaAudioPlayback()
    {
        this(null);
    }

    public JavaAudioPlayback(Mixer mixer)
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
    public final void start(AudioTrackInfo trackInfo, int bufferSize)
            throws Exception
    {
        final AudioFormat format = BaseMath.toAudioFormat(trackInfo);
        // A null mixer means the default source line for the format.
        line = mixer == null
               ? AudioSystem.getSourceDataLine(format)
               : AudioSystem .getSourceDataLine(format, mixer.getMixerInfo());
        // Sizes up to 16384 use the line's default buffer; only larger requests are passed to
        // open.
        if (bufferSize <= 16384)
        {
            line .open(format);
        }
        else
        {
            line .open(format, bufferSize);
        }
        // Track info is read back from the opened line's format, so it describes what the line
        // accepted rather than what was requested.
        this.trackInfo = BaseMath.toTrackInfo(line.getFormat());
        line  .start();
    }

    @Override
    public final boolean isStarted()
    {
        if (line == null)
        {
            return false;
        }
        else
        {
            return line.isRunning();
        }
    }

    public final void write(FloatArray [] channelsInterleavedSamples)
            throws Exception
    {
        if (line == null)
        {
            return;
        }
        // A null array flushes queued data instead of writing.
        if (channelsInterleavedSamples == null)
        {
            line .flush();
            return;
        }
        // Multiplication binds tighter than the shift, so this is channels times samples times two
        // bytes, with every channel assumed to hold as many samples as channel 0. For 2 channels
        // of 480 samples that is 1920 bytes.
        final byte [] sampleBytes = new byte [ channelsInterleavedSamples.length* channelsInterleavedSamples[0].length << 1 ];
        for (int channel = 0; channel < channelsInterleavedSamples.length; ++channel)
        {
            final float [] src  = channelsInterleavedSamples[channel].array;
                    // Channel c starts at byte 2c and advances by one whole interleaved frame of 2
                    // bytes per channel, which is a step of 4 for stereo.
                    int    ofs  = channel << 1;
            for (int i = channelsInterleavedSamples[channel].offset, to = i+ channelsInterleavedSamples[channel].length; i < to; ++i)
            {
                // Scaling by 32767 truncates toward zero, and the clamp catches out-of-range
                // input: 0.5 becomes 16383, while 1.2 becomes 39320 and is clamped to 32767.
                int s = (int) (src[i] * Short.MAX_VALUE);
                s = s < Short.MIN_VALUE
                    ?   Short.MIN_VALUE
                    :   s > Short.MAX_VALUE
                    ?   Short.MAX_VALUE
                    :   s;
                // The high byte goes one position above the low byte, so samples are stored
                // little-endian.
                sampleBytes[ofs+1] = (byte) (s >> Byte.SIZE);
                sampleBytes[ofs  ] = (byte) s;
                ofs += channelsInterleavedSamples.length<<1;
            }
        }
        line.write(sampleBytes, 0, sampleBytes.length);
    }

    @Override
    public final void stop()
            throws Exception
    {
        BaseMath.closeLine(line);
        trackInfo = null;
        line      = null;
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
        if (! (anObject instanceof JavaAudioPlayback) )
        {
            return false;
        }
        // Equality depends only on the mixer, compared through BaseMath.sameMixer.
        return BaseMath.sameMixer(mixer, ((JavaAudioPlayback) anObject).mixer);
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
