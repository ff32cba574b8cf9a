/*
 * Holds the default number and message for each shiro response code, each pair kept in a Code; the
 * fields are public and Lombok adds accessors, which RestShiroType reads when it loads.
 */
package top.blog.shiro.config;

import lombok.Data;

@Data
public class ShiroCodeConfig {

    // 用户凭证无效
    public Code userInvalidException = new Code(20000, "用户凭证无效");

    // 用户凭证过期
    public Code userCredentialsExpired = new Code(20100, "用户凭证过期");

    // 刷新用户凭证过期
    public Code userRefreshCredentialsExpired = new Code(20200, "用户刷新凭证过期");

    // 用户无操作权限
    public Code userHasNoPermissions = new Code(20300, "用户无操作权限");

    // 用户不存在
    public Code userDoesNotExist = new Code(20400, "用户不存在或已停用");

    @Data
    public static class Code {

        public Code(int code, String message) {
            this.code = code;
            this.message = message;
        }

        int code;

        String message;
    }
}
