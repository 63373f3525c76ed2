/*
 * Gives a request-reply transport for RPC messages bound to a topic; getting one may throw
 * MessagingRequestReplyException.
 */
package com.renritor.messaging.rpc;

import com.renritor.messaging.requestreply.MessagingRequestReplyException;
import com.renritor.messaging.requestreply.MessagingRequestReplyTransport;

@FunctionalInterface
public interface MessagingRpcTransport<P> {
    MessagingRequestReplyTransport<MessagingRpcMessage<P>> forTopic(String topic)
        throws MessagingRequestReplyException;
}
