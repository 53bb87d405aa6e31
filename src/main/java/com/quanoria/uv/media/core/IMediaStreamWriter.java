/*
 * Defines a media writer whose target is opened and closed remotely. Its
 * RemoteAccessListenerAdapter implements the same interface it wraps and forwards every callback
 * as is, so it adds no behaviour beyond putting the listener behind a final type.
 */
package com.quanoria.uv.media.core;

public interface IMediaStreamWriter extends IMediaWriter, IRemoteAccess {
    public final static class RemoteAccessListenerAdapter implements IRemoteAccess.IListener {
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
    }

    public static class Event {
    }

    public static class Method extends IMedia.Method {
        /**
         * Name of an invocable method, held alongside the names that IMedia.Method provides.
         */
        public static final String EMULATE_UNEXPECTED_DISCONNECTION = "emulateUnexpectedDisconnection";
    }
}
