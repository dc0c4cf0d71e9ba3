/*
 * Resolves a client address from the request, checking the listed headers in order and falling
 * back to the socket address.
 */
package com.evvavio.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 客户端 IP
 */
public class IpUtil {

    private static final String[] HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP",
            "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR"};

    /**
     * 依次取代理头（多级代理时取第一个），最后取 remoteAddr；本机 IPv6 回环地址转为 127.0.0.1。request 为 null 时返回 null
     */
    public static String getIpAddr(HttpServletRequest request) {
        if (null == request) {
            return null;
        }
        String ip = null;
        for (String h : HEADERS) {
            String v = request.getHeader(h);
            // Blank values and "unknown" skip to the next header; for "a, b" the first entry a is
            // taken.
            if (null != v && !v.trim().isEmpty() && !"unknown".equalsIgnoreCase(v.trim())) {
                ip = v.split(",")[0].trim();
                break;
            }
        }
        if (null == ip) {
            ip = request.getRemoteAddr();
        }
        // Both written forms of the IPv6 loopback map to the IPv4 one.
        if ("0:0:0:0:0:0:0:1".equals(ip) || "::1".equals(ip)) {
            ip = "127.0.0.1";
        }
        return ip;
    }
}
