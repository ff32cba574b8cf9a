/*
 * Shiro realm that checks the state of each BuilderAuthenticationToken and hands the work to an
 * optional BuilderShiroServiceImpl bean. When IP combination and the IP limit are both enabled,
 * ipLimit runs first. Then SIGN_ACCOUNT goes to login and SIGN_TOKEN goes to sign. Authorization
 * is handed to the same service.
 */
package top.blog.shiro.authentication;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import top.blog.core.config.RestCodeType;
import top.blog.shiro.exception.CustomAuthenticationException;
import top.blog.shiro.impl.BuilderShiroServiceImpl;
import top.blog.shiro.properties.BuilderShiroProperties;

/**
 * 授权验证
 */
public class BuilderAuthorizingRealm extends AuthorizingRealm {
    private static final Logger log = LoggerFactory.getLogger(BuilderAuthorizingRealm.class);

    /**
     * 自动构建的shiro验证服务，传入凭证
     */
    @Autowired(required = false)
    BuilderShiroServiceImpl builderShiroService;

    /**
     * 登陆信息设置
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // The cast relies on supports having already rejected every other token type.
        BuilderAuthenticationToken builderAuthenticationToken = ((BuilderAuthenticationToken) token);
        int state = builderAuthenticationToken.getState();
        // The service is injected with required=false, so this check stops authentication with a
        // build error when no such bean exists.
        if (builderShiroService == null) {
            throw new CustomAuthenticationException(RestCodeType.BUILD_EXCEPTION, "未构建BuilderShiroServiceImpl，无法使用服务");
        }

        BuilderShiroProperties.Config config = BuilderShiroProperties.getInstance().getConfig();
        // Both flags must be true, and the limit then applies to account logins and token checks
        // alike, with the configured count and period.
        if (config.isCombinationIp() && config.getIpConfig().isEnable()) {
            builderShiroService.ipLimit(builderAuthenticationToken, config.getIpConfig().getAllowCount(), config.getIpConfig().getTimePeriod());
        }

        // The state comes from the factory that built the token: login gives SIGN_ACCOUNT and
        // signToken gives SIGN_TOKEN.
        switch (state) {
            case BuilderAuthenticationToken.SIGN_ACCOUNT:
                return builderShiroService.login(builderAuthenticationToken);
            case BuilderAuthenticationToken.SIGN_TOKEN:
                return builderShiroService.sign(builderAuthenticationToken);
            default:
                // Only a token built without those factories reaches here, with state 0 or some
                // other value.
                throw new CustomAuthenticationException(RestCodeType.BUILD_EXCEPTION, "doGetAuthenticationInfo:state --->" + state);
        }

    }

    /**
     * 授权
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // The principals are passed to the service unchanged, and its AuthorizationInfo is
        // returned as is.
        return builderShiroService.doGetAuthorizationInfo(principals);
    }

    /**
     * 只支持BuilderAuthenticationToken类型的凭证
     */
    @Override
    public boolean supports(AuthenticationToken token) {
        // Exact class equality, so a subclass of BuilderAuthenticationToken is also rejected.
        return token != null && token.getClass().equals(BuilderAuthenticationToken.class);
    }

}
