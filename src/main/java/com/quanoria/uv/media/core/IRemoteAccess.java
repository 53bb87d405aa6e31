/*
 * Defines a remote lifecycle. open registers the listener that is told of success, failure, events
 * and closing, including whether a reconnect follows. close takes a reason string.
 */
package com.quanoria.uv.media.core;

public interface IRemoteAccess {
    String OPEN_FAILURE_AUTHORIZATION_REQUIRED = "openFailureAuthorizationRequired";

    void open(IListener listener);

    void close(final String reason);

    public interface IListener {
        void onEvent(String type, Object data);

        void onOpenFailure(Object reason);

        void onOpenSuccess(Object target);

        void onClose(boolean reconnecting, Object reason);
    }
}
