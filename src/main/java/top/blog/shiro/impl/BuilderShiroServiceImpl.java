/*
 * Base service contract for the Shiro realm: implementations supply onLogin and onSign, and the
 * default methods turn their results into Shiro SimpleAuthenticationInfo. Password login passes
 * the token straight to onLogin; token sign-in first verifies the JWT through getJwtUtil, rebuilds
 * a claims bean through getJwtUtilBean, then hands both to onSign. Both helpers can be overridden
 * to change the token code or the claim bean type. ipLimit counts requests per IP over a fixed
 * time window, kept in one map shared across the JVM.
 */
package top.blog.shiro.impl;

import com.auth0.jwt.interfaces.Claim;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.subject.PrincipalCollection;

import top.blog.core.aspect.ip.limit.bean.IpLimitBean;
import top.blog.core.config.RestCodeType;
import top.blog.shiro.authentication.BuilderAuthenticationToken;
import top.blog.shiro.bean.BuilderAuthenticationBean;
import top.blog.shiro.bean.JwtUtilBean;
import top.blog.shiro.exception.CustomAuthenticationException;
import top.blog.shiro.properties.BuilderShiroProperties;

/**
 * 功能：服务层实现。
 *
 * 实现 shiro 模块的 用户认证，用户授权，查询权限等服务
 * 通过继承此类并按情况自定义重载来实现部分功能
 */
public interface BuilderShiroServiceImpl {
    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * map, keyed by IP.
     */
    ConcurrentMap<String,IpLimitBean> concurrentMap = new ConcurrentHashMap<>();
    /**
     * 功能:获取登录后需要生成的用户信息。
     */
    BuilderAuthenticationBean onLogin(BuilderAuthenticationToken builderAuthenticationToken) throws CustomAuthenticationException;
    /**
     * 功能:签名认证。
     * */
    BuilderAuthenticationBean onSign(BuilderAuthenticationToken builderAuthenticationToken,BuilderJwtUtilBeanImpl jwtUtilBean) throws CustomAuthenticationException;

    /**
     * 功能：jwt 工具类。
     * 使用默认工具类
     */
    default BuilderJwtUtilImpl getJwtUtil(){
        // Each call returns a fresh anonymous instance that uses only the default methods.
        return new BuilderJwtUtilImpl() {};
    }
    /**
     * 功能：jwt 工具类实体类。
     * 使用自定义 jwtUtilBean 实现
     */
    default BuilderJwtUtilBeanImpl getJwtUtilBean(){
        return new JwtUtilBean();
    }

    /**
     * 功能：登录认证。
     */
    default SimpleAuthenticationInfo login(BuilderAuthenticationToken builderAuthenticationToken) throws CustomAuthenticationException {
        BuilderAuthenticationBean bean = onLogin(builderAuthenticationToken);
        // The bean's body becomes the principal, its password the credentials to be matched, and
        // its name the realm name.
        return new SimpleAuthenticationInfo(bean.getBody(),bean.getPassword(),bean.getName());
    }

    /**
     * 功能：签名认证。
     * credentials 使用 tokenHeaderBasic，无意义凭证赋值
     */
    default SimpleAuthenticationInfo sign(BuilderAuthenticationToken builderAuthenticationToken) throws CustomAuthenticationException {
        // An invalid or expired token throws here, so onSign only ever sees claims from a verified
        // token.
        Map<String, Claim> stringClaimMap = getJwtUtil().verifyToken(builderAuthenticationToken.getToken());

        BuilderJwtUtilBeanImpl builderJwtUtilBean = getJwtUtilBean().getBean(stringClaimMap);

        BuilderAuthenticationBean bean = onSign(builderAuthenticationToken,builderJwtUtilBean);
        String tokenHeaderBasic = BuilderShiroProperties.getInstance().getConfig().getTokenHeaderBasic();
        // The principal is onSign's body, and the configured tokenHeaderBasic value fills both the
        // credentials and the realm name.
        return new SimpleAuthenticationInfo(bean.getBody(),tokenHeaderBasic,tokenHeaderBasic);
    }

    /**
     * 功能：用户授权。
     */
    default AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        return null;
    }

    /**
     * 功能：ip 限制访问策略。
     *
     * @param builderAuthenticationToken 认证信息。
     * @param allowCount 允许的访问次数
     * @param timePeriod 时间周期单位(分)
     */
    default void ipLimit(BuilderAuthenticationToken builderAuthenticationToken,int allowCount,long timePeriod) throws CustomAuthenticationException {
        String key = builderAuthenticationToken.getIp();
        long time = System.currentTimeMillis();
        //  同一 ip 的并发请求依次计数，清理任务也不会在读写之间移除记录
        synchronized (concurrentMap) {
            if(concurrentMap.containsKey(key)){
                IpLimitBean ipLimitBean = concurrentMap.get(key);
                long endTime = ipLimitBean.getEndTime();
                // Within the window each call, rejected ones included, adds one; with allowCount
                // 3, calls 1 to 3 pass and call 4 reaches 4 and is refused until endTime.
                if (time<endTime){
                    ipLimitBean.setVisitCount(ipLimitBean.getVisitCount()+1);
                    concurrentMap.put(key,ipLimitBean);
                    if (ipLimitBean.getVisitCount()>allowCount){
                        throw new CustomAuthenticationException(RestCodeType.BUSY_IP_BAN,"当前限制访问次数："+allowCount+"，当前访问次数："+ipLimitBean.getVisitCount()+"，当前解禁时间："+(endTime-time)/1000+"秒后");
                    }
                    return;
                }else{
                    //  处理过期内容。降低 map 内存
                    cleanTask(time);
                }
            }

            // Reached for a new IP or after the window has ended; the old record, whether or not
            // cleanTask removed it, is replaced, and the count restarts at 1.
            IpLimitBean ipLimitBean = new IpLimitBean();
            ipLimitBean.setStartTime(time);
            // timePeriod is in minutes: 5 gives a window ending 300,000 ms from now.
            ipLimitBean.setEndTime(time+timePeriod*60*1000);
            ipLimitBean.setVisitCount(1);
            ipLimitBean.setIp(key);

            concurrentMap.put(key,ipLimitBean);
        }
    }
    /**
     * 功能：清除过期任务。
     * */
    default void cleanTask(long time){
        // Removing entries while iterating is allowed on a ConcurrentHashMap, whose iterator does
        // not throw on concurrent change; an entry whose end time equals time is kept.
        for (Map.Entry<String, IpLimitBean> mapEntry : concurrentMap.entrySet()) {
            IpLimitBean value = mapEntry.getValue();
            if (time>value.getEndTime()){
                concurrentMap.remove(mapEntry.getKey());
            }
        }
    }
}
