/*
 * Base class for audio-only codec SDKs. Every video capability check answers false and every video
 * factory method returns null, so callers must check hasVideoDecoder or hasVideoEncoder first, or
 * handle null. It also offers static helpers that turn 16-bit little-endian sample bytes into a
 * FloatArray[] through BaseMath.
 */
package com.quanoria.uv.media.sdk.codec;

import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;

import codec2.BaseMath;

public abstract class AbstractAudioCodecSdk extends AbstractMediaCodecSdk implements IMediaCodecSdk
{
    public static FloatArray[] convertBytes16LEToPcm(final byte[] data, final int channels) 
    {
        // Converts the whole array, from offset 0 to data.length, using the given channel count.
        return convertBytes16LEToPcm(data, 0, data.length, channels);
    }

    public static FloatArray[] convertBytes16LEToPcm(final byte[] data, final int offset, final int length, final int channels) 
    {
        return BaseMath.convertBytes16LEToPcm(data, offset, length, channels);
    }

    @Override
    public boolean hasVideoDecoder(final int codecId) 
    {
        return false;
    }

    @Override
    public IVideoDecoder createVideoDecoder(final int codecId, final byte[] extra, final VideoTrackInfo trackInfo) 
    {
        return null;
    }

    @Override
    public boolean hasVideoEncoder(final int codecId) 
    {
        return false;
    }
    
    @Override
    public IVideoEncoder createVideoEncoder(final int codecId, final VideoTrackInfo trackInfo) 
    {
        return null;
    }
}
