/*
 * Base class for video-only codec SDKs, mirroring the audio base. Every audio capability check
 * answers false and every audio factory method returns null, so callers must check hasAudioDecoder
 * or hasAudioEncoder before creating one.
 */
package com.quanoria.uv.media.sdk.codec;

import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.IAudioEncoder;

public abstract class AbstractVideoCodecSdk extends AbstractMediaCodecSdk
{
    @Override
    public boolean hasAudioDecoder(final int codecId) 
    {
        return false;
    }
    
    @Override
    public IAudioDecoder createAudioDecoder(final int codecId, final byte[] extra, final AudioTrackInfo trackInfo) 
    {
        return null;
    }
    
    @Override
    public boolean hasAudioEncoder(final int codecId) 
    {
        return false;
    }

    @Override
    public IAudioEncoder createAudioEncoder(final int codecId, final AudioTrackInfo trackInfo) 
    {
        return null;
    }
}
