/*
 * Defines a media reader that is also opened and closed remotely, and the listener it reports to.
 * Beyond the four lifecycle callbacks of IRemoteAccess.IListener, the listener receives the track
 * list, samples either one at a time or as an iterator over a batch, and per-track timeouts with a
 * count of lost frames. RemoteAccessListenerAdapter lets a caller that only handles lifecycle pass
 * a plain IRemoteAccess.IListener where this richer listener is required.
 */
package com.quanoria.uv.media.core;

import java.util.Iterator;

public interface IMediaStreamReader extends IMediaReader, IRemoteAccess {
    public static interface IListener extends IRemoteAccess.IListener {
        void onMediaTracks(MediaTrackInfo[] trackInfos);

        void onMediaSample(final IMedia.ITrackSample trackSample);

        void onMediaSamples(Iterator<IMedia.ITrackSample> trackSamples);

        void onMediaTimeout(MediaTrackInfo trackInfo, int framesLost);
    }

    /**
     * Forwards each lifecycle callback to the wrapped listener unchanged and drops every media
     * callback; because the class and its methods are final, no subclass can add media handling.
     */
    public final static class RemoteAccessListenerAdapter implements IListener {
        private final IRemoteAccess.IListener listener;

        public RemoteAccessListenerAdapter(final IRemoteAccess.IListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onEvent(final String type, final Object data) {
            listener.onEvent(type, data);
        }

        @Override
        public final void onOpenFailure(final Object reason) {
            listener.onOpenFailure(reason);
        }

        @Override
        public final void onOpenSuccess(final Object source) {
            listener.onOpenSuccess(source);
        }

        @Override
        public final void onClose(final boolean reconnect, final Object reason) {
            listener.onClose(reconnect, reason);
        }

        /**
         * No-op: the wrapped listener has no method for tracks, samples or timeouts, so they go
         * nowhere.
         */
        @Override
        public final void onMediaTracks(final MediaTrackInfo[] trackInfos) {
        }

        @Override
        public final void onMediaSample(final IMedia.ITrackSample sample) {
        }

        @Override
        public final void onMediaSamples(final Iterator<IMedia.ITrackSample> samples) {
        }

        @Override
        public final void onMediaTimeout(final MediaTrackInfo trackInfo, final int framesLost) {
        }
    }

    public static class Event {
    }
}
