/*
 * Response codes of the core module, each constant pairing a numeric code with a message that
 * RestWriteUtil reads through RestCodeImpl when it writes a response body.
 */
package top.blog.core.config;

import top.blog.core.restfulBody.implement.RestCodeImpl;

/**
 * @Description 核心模块响应码
 */
public enum RestCodeType implements RestCodeImpl {

    BUILD_EXCEPTION(10000, "服务构建异常"),
    BUSY_IP_BAN(10100, "访问过于频繁，请稍后再试");

    RestCodeType(int code, String message) {
        this.code = code;
        this.message = message;
    }

    private String message;
    private int code;

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
