package top.blog.shiro.impl;

import com.auth0.jwt.interfaces.Claim;

import java.util.Map;

/**
 * 功能:约束 jwt 数据集。
 *
 * 用于设置 payload 需要添加的内容
 */
public interface BuilderJwtUtilBeanImpl {
    /**
     * 功能：获取 payload 内容。
     * */
    Map<String, String> getCollection();
    /**
     * 功能：解析 payload数据，并封装为对应类型。
     * */
    BuilderJwtUtilBeanImpl getBean(Map<String, Claim> collection);
}
