/*
 * Picks the client address of a request, from the X-Forwarded-For header when it is set, else from
 * the connection.
 */
package top.blog.core.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 功能：获取客户端 ip。
 */
public class IpUtil {

    /**
     * 经过代理时取 X-Forwarded-For 的第一项，否则取连接的地址
     */
    public static String getIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            // For "a, b" this returns "a".
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
