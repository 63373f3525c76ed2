/* Host platform stand-in: a remote call through a RestClient proxy that failed. */
package org.renranex.utils.rest;

public class RpcException extends Exception {

    public RpcException(String message) {
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
