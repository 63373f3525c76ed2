package com.renritor.messaging.rpc;

import java.lang.reflect.Type;

/**
 * Encodes and decodes RPC payloads for one Messaging provider boundary.
 *
 * @param <P> provider payload representation
 */
public interface MessagingRpcCodec<P> {

    /**
     * Encodes a request argument or successful RPC result at the provider boundary.
     *
     * @param value   runtime Java value to encode
     * @param javaType declared Java type describing {@code value}
     * @return provider payload representing {@code value}
     * @throws Exception when the value cannot be represented
     */
    P encode(Object value, Type javaType) throws Exception;

    /**
     * Decodes a request argument or successful RPC result at the provider boundary.
     *
     * @param payload  provider payload to decode
     * @param javaType declared Java type describing the decoded value
     * @return Java value assignable to {@code javaType}
     * @throws Exception when the payload cannot be represented by {@code javaType}
     */
    Object decode(P payload, Type javaType) throws Exception;
}
