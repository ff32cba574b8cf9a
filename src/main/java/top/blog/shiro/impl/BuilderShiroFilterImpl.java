package top.blog.shiro.impl;

import java.util.Map;

/**
 * 功能：过滤规则。
 *
 * Map<String,String> filterMap = new LinkedHashMap<>();
 *   默认配置 过滤：    未过滤：
 *   authc             anon
 *   authcBasic
 *   /logout           logout
 *   /**               token
 *   /**               token[exclude:GET]
 */
public interface BuilderShiroFilterImpl {
    /**
     * 功能：需要进行不需要token校验的过滤请求。
     * anon 使用 shiro 默认过滤器
     */
    void getAnonAuthentication(Map<String,String> filterMap);

    /**
     * 功能：需要进行token校验的过滤请求。
     */
    void getTokenAuthentication(Map<String,String> filterMap);

    /**
     * 功能：获取过滤链规则。
     *
     * @param filterMap 传值便于在当前方法就获取默认过滤链规则。
     */
    default Map<String,String> getFilterMap(Map<String,String> filterMap){
        getAnonAuthentication(filterMap);
        getTokenAuthentication(filterMap);
        return filterMap;
    }
}
