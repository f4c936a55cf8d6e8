package com.ibm.eim;

/**
 * Stand-in for the EIM client library's EimException, which the host supplies: a failed EIM
 * operation, carrying the directory's naming exception as its root.
 */
public class EimException extends Exception {

    private final Throwable rootException_;

    public EimException(String message, Throwable rootException) {
        super(message, rootException);
        rootException_ = rootException;
    }

    public Throwable getRootException() {
        return rootException_;
    }
}
