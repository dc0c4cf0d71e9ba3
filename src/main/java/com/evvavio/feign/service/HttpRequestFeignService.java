/*
 * Thin wrapper over the JDK HttpClient used for gateway calls. Each public method picks a verb,
 * send returns the body text of a 2xx reply, and parse turns that text into the requested type,
 * optionally unwrapping a result field first. Only post4url sends a body, and only get4url can ask
 * for unwrapping. The shared static client is the only state.
 */
package com.evvavio.feign.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 网关 HTTP 调用：发送请求（可带请求头），把返回的 JSON 按 fastjson TypeReference 解析。
 * 返回体为空或类型为 Void 时返回 null；HTTP 状态非 2xx 或连接失败时抛 RuntimeException。
 */
@Service
public class HttpRequestFeignService {

    /**
     * One client for all instances; the timeout bounds only the connect phase, and HTTP/1.1 is
     * forced.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public <R> R get4url(String url, Map<String, Object> headers, TypeReference<R> type) {
        return get4url(url, headers, type, false);
    }

    /**
     * @param result true 时返回体是 Response 包装，取其中的 result 解析为 type
     */
    public <R> R get4url(String url, Map<String, Object> headers, TypeReference<R> type, boolean result) {
        // GET has no body, so send adds no Content-Type header.
        return parse(send("GET", url, null, headers), type, result);
    }

    /**
     * body 为 String 时原样发送，否则以 fastjson 序列化为 JSON
     */
    public <R> R post4url(String url, Object body, Map<String, Object> headers, TypeReference<R> type) {
        // A String is sent as is, so pre-built JSON is not quoted again; a null body serializes to
        // the text null.
        String json = body instanceof String ? (String) body : JSON.toJSONString(body);
        return parse(send("POST", url, json, headers), type, false);
    }

    public <R> R delete4url(String url, Map<String, Object> headers, TypeReference<R> type) {
        return parse(send("DELETE", url, null, headers), type, false);
    }

    private String send(String method, String url, String body, Map<String, Object> headers) {
        // noBody is used when body is null, which covers GET and DELETE.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .method(method, null == body ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (null != body) {
            builder.header("Content-Type", "application/json;charset=UTF-8");
        }
        if (null != headers) {
            // Null values are skipped and others sent via toString, so a missing token simply
            // omits that header.
            headers.forEach((k, v) -> {
                if (null != v) builder.header(k, v.toString());
            });
        }
        HttpResponse<String> response;
        try {
            response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("请求失败 " + method + " " + url + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by catching InterruptedException before
            // rethrowing unchecked.
            Thread.currentThread().interrupt();
            throw new RuntimeException("请求被中断 " + method + " " + url, e);
        }
        // Integer division accepts 200 to 299: 204/100 is 2 and passes, 302/100 is 3 and throws
        // with the response body.
        if (response.statusCode() / 100 != 2) {
            throw new RuntimeException("请求失败 " + method + " " + url + ": HTTP " + response.statusCode() + " " + response.body());
        }
        return response.body();
    }

    private <R> R parse(String body, TypeReference<R> type, boolean result) {
        // A Void target returns null without parsing, as does empty or whitespace-only text.
        if (null == body || body.trim().isEmpty() || Void.class == type.getType()) {
            return null;
        }
        if (result) {
            // Example: {code:0,result:{id:1}} yields the result object converted to type; a
            // missing result field gives null.
            return JSON.parseObject(body).getObject("result", type.getType());
        }
        return JSON.parseObject(body, type.getType());
    }
}
