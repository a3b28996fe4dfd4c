package org.ralmemex.exception;

/**
 * Stand-in for the maker's exception module: a general checked exception.
 */
public class CommonException extends Exception {

    public CommonException(String message, Throwable cause) {
        super(message, cause);
    }
}
