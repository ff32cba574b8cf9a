package top.blog.shiro.impl;

/**
 * 功能:定义 shiro 获取用户信息凭证。
 */
public interface BuilderUserBeanImpl {
}
