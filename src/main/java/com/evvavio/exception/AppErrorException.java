/*
 * Unchecked exception carrying an optional detail object alongside the message; the result is
 * fixed at construction.
 */
package com.evvavio.exception;

/**
 * 应用错误 (返回 code -1)，result 为附带的详细信息。
 */
public class AppErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Object result;

    /**
     * The one-argument form leaves result null.
     */
    public AppErrorException(String message) {
        this(message, null);
    }

    public AppErrorException(String message, Object result) {
        super(message);
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
