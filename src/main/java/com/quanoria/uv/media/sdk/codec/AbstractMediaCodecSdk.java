/*
 * Shared base for codec SDKs. By default createSnapshotFactory returns null, and the nested
 * decoder bases give release an empty body and make invoke return null. Subclasses therefore
 * override only what they support.
 */
package com.quanoria.uv.media.sdk.codec;

import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;

public abstract class AbstractMediaCodecSdk implements IMediaCodecSdk
{
    @Override
    public ISnapshotFactory createSnapshotFactory(int decoderId, byte[] extra, VideoTrackInfo trackInfo, Object ... args) 
    {
        return null;
    }

    /**
     * Extend this for a video decoder that needs no cleanup and handles no invoke commands.
     */
    public static abstract class AbstractVideoDecoder implements IVideoDecoder
    {
        @Override
        public void release() 
        {
        }

        @Override
        public Object invoke(final String argString, final Object ... args) throws Exception 
        {
            return null;
        }
    }

    /**
     * The audio counterpart of AbstractVideoDecoder, with the same no-op release and null invoke.
     */
    public static abstract class AbstractAudioDecoder implements IAudioDecoder
    {
        @Override
        public void release() 
        {
        }

        @Override
        public Object invoke(final String argString, final Object ... args) throws Exception 
        {
            return null;
        }
    }
}
