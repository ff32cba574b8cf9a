/*
 * REST endpoints of the example app that issue and use the library's tokens. Login and refresh
 * both build their answer through tokens: login gets a refresh token as well, and refresh gets
 * only a new access token. info reports the current principal and whether it has the admin role.
 * Any AuthenticationException thrown by these handlers goes to refused, which writes a JSON code
 * instead of a normal body.
 */
package top.blog.example;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UnknownAccountException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import top.blog.core.restfulBody.util.RestWriteUtil;
import top.blog.shiro.bean.JwtUtilBean;
import top.blog.shiro.bean.JwtUtilRefreshBean;
import top.blog.shiro.config.RestShiroType;
import top.blog.shiro.exception.CustomAuthenticationException;
import top.blog.shiro.impl.BuilderJwtUtilImpl;
import top.blog.shiro.utils.BuilderShiroUtil;

@RestController
public class ExampleController {

    @Autowired
    ExampleShiroService service;

    @PostMapping("/user/anon/login")
    public Map<String, String> login(String name, String password) {
        BuilderShiroUtil.login(name, password);
        // The principal is cast to User because onLogin of ExampleShiroService puts the User
        // itself into the authentication bean.
        return tokens((ExampleShiroService.User) BuilderShiroUtil.getUserBean(), true);
    }

    @PostMapping("/user/anon/refresh")
    public Map<String, String> refresh(String refreshToken) {
        JwtUtilRefreshBean refresh = new JwtUtilRefreshBean().getBean(service.getJwtUtil().verifyRefreshToken(refreshToken));
        // The refresh value is the user id as text, set in tokens; findById throws
        // UnknownAccountException for an id that is not in the store.
        return tokens(service.findById(Integer.parseInt(refresh.getRefreshValue())), false);
    }

    @PostMapping("/user/info")
    public Map<String, Object> info() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("user", BuilderShiroUtil.getUserBean());
        // hasRole is answered from the single role that doGetAuthorizationInfo adds for the user.
        answer.put("admin", SecurityUtils.getSubject().hasRole("admin"));
        return answer;
    }

    @RequestMapping({"/hello", "/public/hello"})
    public String hello() {
        return "hello";
    }

    /**
     * A refused login or refresh, answered with its code.
     */
    @ExceptionHandler(AuthenticationException.class)
    public void refused(AuthenticationException e, HttpServletResponse response) {
        // A CustomAuthenticationException carries its own code; an unknown account maps to
        // USER_DOES_NOT_EXIST, and any other refusal maps to USER_INVALID_EXCEPTION.
        if (e instanceof CustomAuthenticationException) {
            RestWriteUtil.writeMessage(response, ((CustomAuthenticationException) e).getCodeType(), e);
        } else if (e instanceof UnknownAccountException) {
            RestWriteUtil.writeMessage(response, RestShiroType.USER_DOES_NOT_EXIST, e);
        } else {
            RestWriteUtil.writeMessage(response, RestShiroType.USER_INVALID_EXCEPTION, e);
        }
    }

    private Map<String, String> tokens(ExampleShiroService.User user, boolean withRefreshToken) {
        BuilderJwtUtilImpl jwtUtil = service.getJwtUtil();
        JwtUtilBean jwtUtilBean = new JwtUtilBean();
        jwtUtilBean.setUserId(user.getId());
        // The id goes in as a string so refresh can parse it back: user 2 gives "2".
        jwtUtilBean.setRefreshValue(String.valueOf(user.getId()));
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("token", jwtUtil.getToken(jwtUtilBean));
        if (withRefreshToken) {
            JwtUtilRefreshBean refreshBean = new JwtUtilRefreshBean();
            refreshBean.setRefreshValue(jwtUtilBean.getRefreshValue());
            answer.put("refreshToken", jwtUtil.getRefreshToken(refreshBean));
        }
        return answer;
    }
}
