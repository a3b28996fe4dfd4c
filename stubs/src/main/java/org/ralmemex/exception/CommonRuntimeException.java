package org.ralmemex.exception;

/**
 * Stand-in for the maker's exception module: a general unchecked exception.
 */
public class CommonRuntimeException extends RuntimeException {

    public CommonRuntimeException(String message) {
        super(message);
    }
}
