/*
 * Shiro authentication exception that carries a RestCodeImpl so callers can map the failure to a
 * response code; the no-argument form defaults to RestShiroType.USER_INVALID_EXCEPTION.
 */
package top.blog.shiro.exception;

import org.apache.shiro.authc.AuthenticationException;

import top.blog.core.restfulBody.implement.RestCodeImpl;
import top.blog.shiro.config.RestShiroType;

/**
 * 功能：自定义异常。
 *
 * 通过 codeType 获取对应的异常code
 */
public class CustomAuthenticationException extends AuthenticationException {
    public CustomAuthenticationException() {
        this.codeType = RestShiroType.USER_INVALID_EXCEPTION;
    }

    private RestCodeImpl codeType;
    public CustomAuthenticationException(RestCodeImpl codeType) {
        this.codeType = codeType;
    }

    /**
     * The message joins the code's own message with the extra detail.
     */
    public CustomAuthenticationException(RestCodeImpl codeType,String msg) {
        super("用户类异常："+codeType.getMessage()+"，信息:"+msg);
        this.codeType = codeType;
    }

    public RestCodeImpl getCodeType() {
        return codeType;
    }
}
