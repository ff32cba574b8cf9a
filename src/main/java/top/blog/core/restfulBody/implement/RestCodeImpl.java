package top.blog.core.restfulBody.implement;

/**
 * 功能：响应码约束。
 *
 * 响应体中的 code 与 message 由此获取
 */
public interface RestCodeImpl {
    int getCode();

    String getMessage();
}
