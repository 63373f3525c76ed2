/*
 * Checked exception for Remote DAM failures; because it extends DBException, code that handles
 * DBException also catches it.
 */
package com.renritor.datadam.dam.remote.api.exception;

import org.renranex.dbeaver.DBException;

public class DDRemoteDamException extends DBException {
    public DDRemoteDamException(String message) {
        super(message);
    }

    public DDRemoteDamException(String message, Throwable cause) {
        super(message, cause);
    }
}
