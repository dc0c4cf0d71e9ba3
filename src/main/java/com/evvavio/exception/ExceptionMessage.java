/*
 * Holds the shared not-logged-in text and renders a throwable's printed stack trace as a string.
 */
package com.evvavio.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常提示信息。
 */
public class ExceptionMessage {

    public static final String unlogin = "未登录或登录已失效，请先登录";

    /**
     * 异常堆栈 (含 cause) 文本
     */
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the cause chain too; autoflush makes sure all of it is in the
        // StringWriter before toString.
        e.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
