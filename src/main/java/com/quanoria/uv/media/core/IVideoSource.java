/*
 * Defines a named video source with two modes. In push mode, start registers a listener that is
 * told of starting, of each frame, of a frame timeout with its timestamp, and of stopping. In pull
 * mode, capture returns one frame directly. getTrackInfo describes the frames the source produces.
 */
package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;

public abstract interface IVideoSource extends IInvocable {
    public static abstract interface IListener {
        public abstract void onStart(IVideoSource videoSource);

        public abstract void onVideoFrame(IVideoSource videoSource, VideoFrame videoFrame);

        public abstract void onVideoFrameTimeout(IVideoSource videoSource, long timestamp);

        public abstract void onStop(IVideoSource videoSource);
    }

    public abstract String getName();

    public abstract VideoTrackInfo getTrackInfo();

    public abstract boolean isStarted();

    public abstract void start(IListener listener) throws Exception;

    public abstract VideoFrame capture() throws Exception;

    public abstract void stop();
}
