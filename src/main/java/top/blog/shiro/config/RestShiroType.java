/*
 * Maps the shiro module's outcomes to response codes; each constant copies the number and message
 * of its matching entry in the static shiroCodeConfig when the enum is first loaded.
 */
package top.blog.shiro.config;

import top.blog.core.restfulBody.implement.RestCodeImpl;
import top.blog.shiro.configuration.BuilderShiroConfiguration;

/**
 * @Description shiro   模块响应码
 */
public enum RestShiroType implements RestCodeImpl {

    USER_INVALID_EXCEPTION(BuilderShiroConfiguration.shiroCodeConfig.getUserInvalidException()),
    USER_CREDENTIALS_EXPIRED(BuilderShiroConfiguration.shiroCodeConfig.getUserCredentialsExpired()),
    USER_REFRESH_CREDENTIALS_EXPIRED(BuilderShiroConfiguration.shiroCodeConfig.getUserRefreshCredentialsExpired()),
    USER_HAS_NO_PERMISSIONS(BuilderShiroConfiguration.shiroCodeConfig.getUserHasNoPermissions()),
    USER_DOES_NOT_EXIST(BuilderShiroConfiguration.shiroCodeConfig.getUserDoesNotExist());

    /**
     * Because the values are copied at load time, later edits to the Code objects never reach
     * these constants.
     */
    RestShiroType(ShiroCodeConfig.Code code) {
        this.message = code.getMessage();
        this.code = code.getCode();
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
