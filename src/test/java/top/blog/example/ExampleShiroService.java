/*
 * An in-memory user store that answers the library's callbacks. onLogin finds a user by login key,
 * onSign finds one by the id carried in a token, and doGetAuthorizationInfo turns a user's role
 * into a Shiro role. A lookup that finds no user throws UnknownAccountException, which the
 * controller answers as USER_DOES_NOT_EXIST.
 */
package top.blog.example;

import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.stereotype.Service;

import top.blog.shiro.authentication.BuilderAuthenticationToken;
import top.blog.shiro.bean.BuilderAuthenticationBean;
import top.blog.shiro.bean.JwtUtilBean;
import top.blog.shiro.impl.BuilderJwtUtilBeanImpl;
import top.blog.shiro.impl.BuilderShiroServiceImpl;
import top.blog.shiro.impl.BuilderUserBeanImpl;

/**
 * The app's users, held in memory.
 */
@Service
public class ExampleShiroService implements BuilderShiroServiceImpl {

    @Data
    @AllArgsConstructor
    public static class User implements BuilderUserBeanImpl {
        private int id;
        private String name;
        /**
         * Keeps the password out of the JSON that info returns.
         */
        @JsonIgnore
        private String password;
        private String role;
    }

    /**
     * Arrays.asList gives a fixed-size list, so entries can be replaced but not added or removed.
     */
    private final List<User> users = Arrays.asList(
            new User(1, "admin", "admin123", "admin"),
            new User(2, "alice", "alice123", "user"));

    public User findById(int id) {
        return users.stream().filter(user -> user.getId() == id).findFirst()
                .orElseThrow(() -> new UnknownAccountException("no user with id " + id));
    }

    @Override
    public BuilderAuthenticationBean onLogin(BuilderAuthenticationToken token) {
        User user = users.stream().filter(u -> u.getName().equals(token.getOnlyLoginKey())).findFirst()
                .orElseThrow(() -> new UnknownAccountException("no user named " + token.getOnlyLoginKey()));
        // The User passed as the third argument is the object that the controller later casts back
        // from getUserBean.
        return new BuilderAuthenticationBean(user.getName(), user.getPassword(), user);
    }

    @Override
    public BuilderAuthenticationBean onSign(BuilderAuthenticationToken token, BuilderJwtUtilBeanImpl jwtUtilBean) {
        // The token's bean is cast to JwtUtilBean to read the user id; a token for id 99 reaches
        // findById and is refused as an unknown account.
        User user = findById(((JwtUtilBean) jwtUtilBean).getUserId());
        return new BuilderAuthenticationBean(user.getName(), user.getPassword(), user);
    }

    @Override
    public AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // Each user has exactly one role, so admin gets "admin" and alice gets "user".
        info.addRole(((User) principals.getPrimaryPrincipal()).getRole());
        return info;
    }
}
