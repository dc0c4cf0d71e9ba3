/*
 * Unchecked exception carrying an optional detail object alongside the message, fixed at
 * construction.
 */
package com.evvavio.exception;

/**
 * 应用提示 (返回 code -2)，result 为附带的详细信息。
 */
public class AppInfoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Object result;

    public AppInfoException(String messages) {
        this(messages, null);
    }

    public AppInfoException(String messages, Object result) {
        super(messages);
        this.result = result;
    }

    /**
     * Returns getMessage under a second name; the one-argument constructor leaves result null.
     */
    public String getMessages() {
        return getMessage();
    }

    public Object getResult() {
        return result;
    }
}
