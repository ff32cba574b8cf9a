/*
 * Writes a response code straight to the servlet response as a JSON object, for places such as
 * filters that answer before a controller runs. The one-argument overload passes no exception, so
 * the exception field is left out.
 */
package top.blog.core.restfulBody.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import top.blog.core.restfulBody.implement.RestCodeImpl;

/**
 * 功能：直接向响应写入 json 格式的响应码。
 *
 * 用于过滤器等不经过 controller 的场景
 */
public class RestWriteUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void writeMessage(ServletResponse response, RestCodeImpl codeType) {
        writeMessage(response, codeType, null);
    }

    /**
     * @param e 异常信息，写入 exception 字段
     */
    public static void writeMessage(ServletResponse response, RestCodeImpl codeType, Exception e) {
        // A LinkedHashMap keeps the JSON keys in the order code, message, exception.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", codeType.getCode());
        body.put("message", codeType.getMessage());
        if (e != null) {
            body.put("exception", e.getMessage());
        }
        // Encoding and content type are set before getWriter, since the writer takes its charset
        // when it is first obtained.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json");
        try {
            MAPPER.writeValue(response.getWriter(), body);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
