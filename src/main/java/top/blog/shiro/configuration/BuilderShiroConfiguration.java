/*
 * Spring configuration that, when BuilderShiroProperties is on the classpath, wires Shiro into the
 * application: a DefaultWebSecurityManager backed by BuilderAuthorizingRealm, a class-proxying
 * advisor auto-proxy creator, and a ShiroFilterFactoryBean that registers TokenFilter as "token"
 * and builds the URL chain. Each bean is created only when the context has no bean of that type,
 * so an application can replace any of them. After injection, the bound code settings are copied
 * into a static field. Chain rules from an optional BuilderShiroFilterImpl bean go ahead of the
 * built-in catch-all rules.
 */
package top.blog.shiro.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;

import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import top.blog.shiro.authentication.BuilderAuthorizingRealm;
import top.blog.shiro.authentication.TokenFilter;
import top.blog.shiro.config.ShiroCodeConfig;
import top.blog.shiro.impl.BuilderShiroFilterImpl;
import top.blog.shiro.properties.BuilderShiroProperties;

/**
 * 功能：执行部分配置类。
 * <p>
 * 若有bean注解都需配合 @ConditionalOnMissingBean 注解
 */
@Configuration
@EnableConfigurationProperties(BuilderShiroProperties.class)
@ConditionalOnClass(BuilderShiroProperties.class)
public class BuilderShiroConfiguration {
    private static final Logger log = LoggerFactory.getLogger(BuilderShiroConfiguration.class);

    /**
     * Filled in by startConfiguration and stays null until this configuration bean has been
     * initialized, so static readers must run after context startup.
     */
    public static ShiroCodeConfig shiroCodeConfig;

    @Autowired
    BuilderShiroProperties builderShiroProperties;

    @Autowired(required=false)
    BuilderShiroFilterImpl builderShiroFilter;

    @PostConstruct
    public void startConfiguration() {
        initialShiroCodeType();
    }

    /**
     * 功能：初始化 shiro 请求相关配置。
     * */
    private void initialShiroCodeType() {
        shiroCodeConfig=builderShiroProperties.getShiroCodeConfig();
    }

    /**
     * 功能：定义自定义配置信息。
     *
     * 当配置类中没有对应的bean注入时，加载该bean
     * 用于注入 shiro 进行代理时使用
     */
    @Bean
    @ConditionalOnMissingBean
    public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
        DefaultAdvisorAutoProxyCreator autoProxyCreator = new DefaultAdvisorAutoProxyCreator();
        // Class-based proxies let beans without interfaces be advised, and keep each proxy
        // assignable to its concrete class.
        autoProxyCreator.setProxyTargetClass(true);
        return autoProxyCreator;
    }

    /**
     * 功能：注入安全管理器。
     *
     * 注入 shiro 自定义的对象，实现对应的认证和授权方式
     */
    @Bean
    @ConditionalOnMissingBean
    public org.apache.shiro.mgt.SecurityManager securityManager() {
        DefaultWebSecurityManager securityManager = new DefaultWebSecurityManager();
        // Inside a @Configuration class this call goes through Spring's proxy, so the realm is the
        // container's bean rather than a second instance.
        securityManager.setRealm(builderAuthorizingRealm());
        return securityManager;
    }

    /**
     * 功能：注入自定义认证和授权方式。
     *
     * 获取用户登录信息封装类，并自定义包括个人信息权限信息
     * 通过shiro类获取
     */
    @Bean
    @ConditionalOnMissingBean
    public BuilderAuthorizingRealm builderAuthorizingRealm() {
        return new BuilderAuthorizingRealm();
    }

    /**
     * 功能：进行核心过滤拦截器。
     */
    @Bean
    @ConditionalOnMissingBean
    public ShiroFilterFactoryBean shiroFilterFactoryBean(org.apache.shiro.mgt.SecurityManager securityManager) {
        ShiroFilterFactoryBean shiroFilterFactoryBean = new ShiroFilterFactoryBean();
        shiroFilterFactoryBean.setSecurityManager(securityManager);
        //  token 过滤器
        Map<String, Filter> filterMap = new LinkedHashMap<>();
        filterMap.put("token", new TokenFilter());
        shiroFilterFactoryBean.setFilters(filterMap);
        //  配置路径拦截
        // 公共过滤
        Map<String, String> filterRuleMap = new LinkedHashMap<>();
        // Custom rules are added first; the map keeps insertion order and Shiro applies the first
        // matching pattern, so these rules take precedence over the catch-all entries below.
        filterRuleMap = builderShiroFilter != null ? builderShiroFilter.getFilterMap(filterRuleMap) : filterRuleMap;
        // 所有含有 anon 的字符串 忽略 token[exclude:POST];
        // 这里匹配格式为 xxx/anon/xxx 的内容
        filterRuleMap.put("/**/anon/**", "token[exclude:POST]");
        filterRuleMap.put("/**", "token");
        //  "/**" 最终使用 token[exclude:GET]
        filterRuleMap.put("/**", "token[exclude:GET]");

        shiroFilterFactoryBean.setFilterChainDefinitionMap(filterRuleMap);
        return shiroFilterFactoryBean;
    }
}
