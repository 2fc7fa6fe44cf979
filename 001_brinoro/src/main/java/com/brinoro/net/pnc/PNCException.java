/*
 * Checked IOException subtype, so framework failures pass through any method declared to throw
 * IOException.
 */
package com.brinoro.net.pnc;

import java.io.IOException;

/**
 * Thrown by the framework itself.
 */
public final class PNCException extends IOException {

    public PNCException(String msg) {
        super(msg);
    }

    public PNCException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
