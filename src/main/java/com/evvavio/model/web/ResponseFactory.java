/*
 * Static factory for Response: success uses code 0 with a fixed success message, and errors use
 * code -1 with the caller's message and no result.
 */
package com.evvavio.model.web;

/**
 * Response 构造工具。
 */
public class ResponseFactory {

    private static final int SUCCESS = 0;

    private static final int ERROR = -1;

    public static <X> Response<X> makeSuccess(X result) {
        return new Response<>(SUCCESS, "成功", result);
    }

    /**
     * 分页结果
     */
    public static <X> Response<X> makeSuccess(X result, Integer page, Integer pager, Integer total) {
        // Builds on the plain success response and then adds the paging fields; page, pager and
        // total may each be null.
        Response<X> response = makeSuccess(result);
        response.setPage(page);
        response.setPager(pager);
        response.setTotal(total);
        return response;
    }

    public static Response<String> makeError(String message) {
        return new Response<>(ERROR, message);
    }
}
