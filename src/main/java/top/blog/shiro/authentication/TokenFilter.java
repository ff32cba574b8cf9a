/*
 * Shiro filter that lets through OPTIONS requests and requests matching its exclude rules. It logs
 * each other request unless the URI starts with a configured filter prefix. When access is denied,
 * it reads the token from the Authorization header, builds a SIGN_TOKEN credential, and logs in
 * through the Subject, so the realm does the real check. Each failure writes a REST error body to
 * the response, logs the refused URI and method, and returns false, so the chain stops.
 */
package top.blog.shiro.authentication;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.blog.core.restfulBody.util.RestWriteUtil;
import top.blog.core.util.IpUtil;
import top.blog.shiro.config.RestShiroType;
import top.blog.shiro.exception.CustomAuthenticationException;
import top.blog.shiro.properties.BuilderShiroProperties;

/**
 * token验证过滤器
 */
public class TokenFilter extends BasicHttpAuthenticationFilter {

    private static final Logger log = LoggerFactory.getLogger(TokenFilter.class);

    private static final String VOUCHER = "Authorization";

    @Override
    protected boolean isAccessAllowed(ServletRequest servletRequest, ServletResponse response, Object mappedValue) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String method = request.getMethod();
        // CORS preflight requests pass without a token.
        if ("OPTIONS".equals(method)) {
            return true;
        }

        String requestURI = request.getRequestURI();

        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        final boolean[] flag = {false};
        List<String> filterLogUrl = BuilderShiroProperties.getInstance().getFilterLogUrl();
        if (filterLogUrl != null) {
            filterLogUrl.forEach(url -> {
                if (requestURI.startsWith(url)) {
                    flag[0] = true;
                }
            });
        }
        if (!flag[0]) {
            log.info(method + "：" + requestURI + " ---> ip：" + IpUtil.getIpAddr(request));
        }

        // When no config is given for the filter, access is always denied here, so each request
        // goes to onAccessDenied.
        return mappedValue != null && checkRules((String[]) mappedValue, method);
    }

    private boolean checkRules(String[] mappedValue, String method) {
        for (int i = 0; i < mappedValue.length; i++) {
            // Each rule must have the form key:value. An entry without a colon makes args[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] args = mappedValue[i].split(":");
            String key = args[0];
            String value = args[1];

            // Keys other than exclude are ignored. For ["exclude:POST"], a POST returns true,
            // while a GET returns false and goes on to the token check.
            switch (key) {
                case "exclude":
                    if ("ANY".equals(value)) {
                        return true;
                    } else {
                        if (method.equals(value)) {
                            return true;
                        }
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response, Object mappedValue) {
        try {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            // With no header, the error body is written and the request is refused without a login
            // attempt.
            if (httpServletRequest.getHeader(VOUCHER) == null) {
                RestWriteUtil.writeMessage(response, RestShiroType.USER_INVALID_EXCEPTION);
                writeMethodInfo(request);
                return false;
            }
            //验证码最好使用规范的 Basic auth 方式
            String[] args = httpServletRequest.getHeader(VOUCHER).split(" ");
            //解析客户端传入的token
            String token = args[1];
            //构建token凭证
            BuilderAuthenticationToken builderAuthenticationToken = BuilderAuthenticationToken.signToken(token);
            //登陆
            getSubject(request, response).login(builderAuthenticationToken);
            // Returning true lets the request continue down the filter chain.
            return true;
        } catch (CustomAuthenticationException e) {
            // More specific catches come first. The custom exception carries its own code type,
            // and UnknownAccountException must come before its parent AuthenticationException.
            RestWriteUtil.writeMessage(response, e.getCodeType(), e);
            e.printStackTrace();
        } catch (UnknownAccountException e) {
            RestWriteUtil.writeMessage(response, RestShiroType.USER_DOES_NOT_EXIST, e);
            e.printStackTrace();
        } catch (AuthenticationException e) {
            RestWriteUtil.writeMessage(response, RestShiroType.USER_CREDENTIALS_EXPIRED, e);
            e.printStackTrace();
        } catch (AuthorizationException e) {
            RestWriteUtil.writeMessage(response, RestShiroType.USER_HAS_NO_PERMISSIONS, e);
            e.printStackTrace();
        } catch (Exception e) {
            RestWriteUtil.writeMessage(response, RestShiroType.USER_INVALID_EXCEPTION, e);
            e.printStackTrace();
        }
        // Reached only after one of the catches has written the error body.
        writeMethodInfo(request);
        return false;
    }

    private void writeMethodInfo(ServletRequest request) {
        log.info("拒绝请求:" + ((HttpServletRequest) request).getRequestURI() + "，Method:" + ((HttpServletRequest) request).getMethod());
    }
}
