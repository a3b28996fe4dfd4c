package org.ralmemex.exception;

/**
 * Stand-in for the maker's exception module: the framework's unchecked exception.
 */
public class CattleException extends RuntimeException {

    public CattleException(String message) {
        super(message);
    }

    public CattleException(String message, Throwable cause) {
        super(message, cause);
    }
}
