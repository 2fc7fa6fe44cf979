package com.brinoro.net.pnc;

/**
 * Thrown by generated stubs (Proxy) when a remote method call failed
 * due to problems concerning the network, for example. All other runtime
 * exceptions are declared as occurred within the remote method.
 */
public final class PNCCallException extends RuntimeException {

    /**
     * Unchecked, so proxy methods can throw it without the remote interface declaring it.
     */
    public PNCCallException(String msg) {
        super(msg);
    }

    public PNCCallException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
