/*
 * Builds the Shiro credential for two flows: account login with a key and password, and token
 * verification. The static factories set a state, and getPrincipal and getCredentials branch on
 * that state. The IP is filled in only when IP combination is turned on in the config, and it is
 * read from the current web request, so the factories must run on a thread that is handling a
 * request. tokenHeaderBasic is read from the singleton config each time an instance is built.
 */
package top.blog.shiro.authentication;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.shiro.authc.AuthenticationToken;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import top.blog.core.util.IpUtil;
import top.blog.shiro.properties.BuilderShiroProperties;

/**
 * 用户凭证，在授权、验证服务中作为参数使用
 */
@Data
@ToString
@EqualsAndHashCode
public class BuilderAuthenticationToken implements AuthenticationToken {

    /**
     * 登陆验证
     */
    public static final int SIGN_ACCOUNT = 1;
    /**
     * token 验证
     */
    public static final int SIGN_TOKEN = 2;

    //当前验证的类型，有账号验证和token验证
    private int state;
    //账号登陆使用这个字段 -> 在config构建的唯一键
    private String onlyLoginKey;
    //登陆密码
    private char[] password;
    //token值
    private String token;
    //ip地址
    private String ip;
    //Basic auth 验证所使用的标头
    private String tokenHeaderBasic = BuilderShiroProperties.getInstance().getConfig().getTokenHeaderBasic();

    /**
     * 登陆账号用户的服务
     * @param onlyLoginKey -> 在config构建的唯一键
     * @param password 密码
     */
    public static BuilderAuthenticationToken login(String onlyLoginKey, String password) {
        BuilderAuthenticationToken builderAuthenticationToken = new BuilderAuthenticationToken();
        builderAuthenticationToken.setState(SIGN_ACCOUNT);
        builderAuthenticationToken.setOnlyLoginKey(onlyLoginKey);
        // The String is copied into a new char array, which getCredentials returns for account
        // logins.
        builderAuthenticationToken.setPassword(password.toCharArray());
        // When IP combination is off this stays null.
        builderAuthenticationToken.setIp(getRemoteAddr());
        return builderAuthenticationToken;
    }

    /**
     * 验证token服务
     * @param token token值
     */
    public static BuilderAuthenticationToken signToken(String token) {
        BuilderAuthenticationToken builderAuthenticationToken = new BuilderAuthenticationToken();
        builderAuthenticationToken.setToken(token);
        builderAuthenticationToken.setIp(getRemoteAddr());
        builderAuthenticationToken.setState(SIGN_TOKEN);
        return builderAuthenticationToken;
    }

    /**
     * 获取ip，未开启ip组合时返回null
     */
    private static String getRemoteAddr() {
        // RequestContextHolder.currentRequestAttributes throws IllegalStateException outside a
        // request thread, so this branch needs a bound request.
        if (BuilderShiroProperties.getInstance().getConfig().isCombinationIp()) {
            return IpUtil.getIpAddr(((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest());
        }
        return null;
    }

    @Override
    public Object getPrincipal() {
        // For token checks the principal is the configured Basic header value, not the token
        // itself, which is kept in the token field.
        return this.state == SIGN_ACCOUNT ? this.onlyLoginKey : tokenHeaderBasic;
    }

    @Override
    public Object getCredentials() {
        // A token check also returns the header value as credentials, as a fresh char array on
        // each call.
        return this.state == SIGN_ACCOUNT ? this.password : tokenHeaderBasic.toCharArray();
    }
}
