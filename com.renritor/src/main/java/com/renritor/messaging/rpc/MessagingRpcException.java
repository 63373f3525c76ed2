/*
 * Unchecked failure type for RPC calls, tagged with a Reason. Local failures carry a reason and an
 * optional cause. Remote failures always use REMOTE_ERROR and keep the server's error code and
 * captured details, with the remote stack trace attached as the cause. Request-reply failures are
 * translated by mapping their reason to the matching constant.
 */
package com.renritor.messaging.rpc;

import com.renritor.messaging.requestreply.MessagingRequestReplyException;

import java.util.Objects;

public class MessagingRpcException extends RuntimeException {

    public enum Reason {
        CLOSED,
        DISCONNECTED,
        OVERLOADED,
        SEND_FAILED,
        TIMEOUT,
        INTERRUPTED,
        CODEC_FAILED,
        INVALID_RESPONSE,
        REMOTE_ERROR
    }

    private final Reason reason;
    private final MessagingRpcMessage.Error remoteError;
    private final MessagingRpcExceptionDetails remoteException;

    public MessagingRpcException(Reason reason) {
        this(reason, null);
    }

    public MessagingRpcException(Reason reason, Throwable cause) {
        super("RPC call failed: " + Objects.requireNonNull(reason), cause);
        this.reason = reason;
        this.remoteError = null;
        this.remoteException = null;
    }

    public MessagingRpcException(MessagingRpcMessage.Error remoteError) {
        this(remoteError, null);
    }

    /**
     * Example: HANDLER_FAILED with type java.lang.IllegalStateException and message boom gives
     * "Remote RPC call failed: HANDLER_FAILED: java.lang.IllegalStateException: boom".
     */
    public MessagingRpcException(
            MessagingRpcMessage.Error remoteError,
            MessagingRpcExceptionDetails remoteException) {
        super("Remote RPC call failed: " + Objects.requireNonNull(remoteError)
                + (remoteException == null
                        ? "" : ": " + remoteException.type() + (remoteException.message() == null
                                ? "" : ": " + remoteException.message())),
                remoteException == null ? null : new RemoteException(remoteException));
        this.reason = Reason.REMOTE_ERROR;
        this.remoteError = remoteError;
        this.remoteException = remoteException;
    }

    MessagingRpcException(MessagingRequestReplyException cause) {
        this(reasonOf(cause), cause);
    }

    /**
     * The switch has no default branch, so it compiles only while these six cases cover every
     * constant of the request-reply reason enum.
     */
    private static Reason reasonOf(MessagingRequestReplyException cause) {
        return switch (cause.reason()) {
            case CLOSED -> Reason.CLOSED;
            case DISCONNECTED -> Reason.DISCONNECTED;
            case OVERLOADED -> Reason.OVERLOADED;
            case SEND_FAILED -> Reason.SEND_FAILED;
            case TIMEOUT -> Reason.TIMEOUT;
            case REMOTE_ERROR -> Reason.REMOTE_ERROR;
        };
    }

    public Reason reason() {
        return this.reason;
    }

    /**
     * Null unless the exception was built from a remote error, as is remoteException.
     */
    public MessagingRpcMessage.Error remoteError() {
        return this.remoteError;
    }

    public MessagingRpcExceptionDetails remoteException() {
        return this.remoteException;
    }

    /**
     * Carries the remote trace as text in its message. Suppression and the local stack trace are
     * disabled, so printing shows only the remote frames.
     */
    private static final class RemoteException extends Exception {
        private RemoteException(MessagingRpcExceptionDetails details) {
            super("Remote stack trace" + (details.truncated() ? " (truncated)" : "") + ":\n"
                    + details.stackTrace(), null, false, false);
        }
    }
}
