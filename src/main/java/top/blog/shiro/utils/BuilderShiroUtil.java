package top.blog.shiro.utils;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

import top.blog.shiro.authentication.BuilderAuthenticationToken;

/**
 * ClassName:BuilderShiroUtil <br/>
 * Function: Shiro管理工具类. <br/>
 */
public class BuilderShiroUtil {

    /**
     * shiro login
     *
     * @param onlyLoginKey the key of user login name.available to username or mobile or email.
     * @param password the password of user login,no encryption.
     */
    public static void login(String onlyLoginKey, String password) {
        Subject subject = SecurityUtils.getSubject();
        // Shiro throws an AuthenticationException when the token is rejected, so a failure reaches
        // the caller as an exception rather than a return value.
        subject.login(BuilderAuthenticationToken.login(onlyLoginKey, password));
    }

    /**
     * verify user token.
     */
    public static void sign(String token) {
        Subject subject = SecurityUtils.getSubject();
        // Takes the same login path as a password login, with only the token kind differing.
        subject.login(BuilderAuthenticationToken.signToken(token));
    }

    /**
     * Dynamic exchange authentication
     *
     * @param builderAuthenticationToken the token to log in with
     */
    public static void exchange(BuilderAuthenticationToken builderAuthenticationToken) {
        Subject subject = SecurityUtils.getSubject();
        subject.login(builderAuthenticationToken);
    }

    /**
     * user logged subject
     *
     * @return loggedBean
     */
    public static Object getUserBean() {
        // Returns null when the current subject has not logged in.
        return SecurityUtils.getSubject().getPrincipal();
    }
}
