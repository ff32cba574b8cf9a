package top.blog.shiro.bean;

import top.blog.shiro.impl.BuilderUserBeanImpl;

/**
 * @ClassName BuilderAuthenticationBean
 * @Description 缓存凭证构建bean
 */
public class BuilderAuthenticationBean {

    /**
     * 用户名
     */
    private String name;

    /**
     * 用户密码
     */
    private String password;

    /**
     * 用户完整信息
     */
    private BuilderUserBeanImpl body;

    /**
     * 获得bean对象
     * 
     * @param name     用户名
     * @param password 用户密码
     * @param body     用户完整信息
     */
    public BuilderAuthenticationBean(String name, String password, BuilderUserBeanImpl body) {
        this.name = name;
        this.password = password;
        this.body = body;
    }

    /**
     * 将用户完整信息提取到本体
     * @param builderUserBeanImpl 用户完整信息
     */
    public BuilderAuthenticationBean(BuilderUserBeanImpl builderUserBeanImpl) {
        // Only body is set here; getName and getPassword return null for an instance built this
        // way.
        this.body = builderUserBeanImpl;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public BuilderUserBeanImpl getBody() {
        return body;
    }
}
