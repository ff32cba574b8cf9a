package top.blog.shiro.properties;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

import top.blog.shiro.config.ShiroCodeConfig;
import top.blog.shiro.impl.BuilderJwtUtilImpl;

/**
 * Shiro's basic configuration.
 */
@ConfigurationProperties(prefix = "blog.builder.shiro")
@Data
public class BuilderShiroProperties {

    /**
     * Shiro config attribute.
     */
    @Data
    public static class Config {

        /**
         * Token expiration time.
         */
        private int tokenExpirationTime = 60;

        /**
         * Hour of unit,defaultValue:7day = 7 * 24hour = 168hour
         */
        private int tokenRefreshVoucher = 168;
        /**
         * token we can use other key in request.header.
         */
        private String tokenHeaderBasic = "basic";

        /**
         * HMAC key of tokens. Set your own: the default stands in the code.
         */
        private String secret = BuilderJwtUtilImpl.SECRET;

        /**
         * HMAC key of refresh tokens. Set your own: the default stands in the code.
         */
        private String refreshSecret = BuilderJwtUtilImpl.REFRESH_SECRET;

        /**
         * AES key (16, 24 or 32 bytes) of the token payload. Set your own: the default stands in the code.
         */
        private String aesKey = "YOUR_AES_KEY_16B";

        /**
         * used to determine authentication combined with ip.
         */
        private boolean combinationIp = true;
        private IpConfig ipConfig = new IpConfig();

        /**
         * Login rate limiting: allowCount attempts are permitted within each timePeriod.
         */
        @Data
        public static class IpConfig {
            /**
             * use RateTimeLimiter.
             */
            private boolean enable = false;

            /**
             * login retries count.
             */
            private int allowCount = 40;

            /**
             * width of the rate limiting window.
             */
            private long timePeriod = 1;
        }
    }

    private Config config = new Config();
    /**
     * The nested type is declared in another class, so this marks it for nested binding metadata.
     */
    @NestedConfigurationProperty
    private ShiroCodeConfig shiroCodeConfig = new ShiroCodeConfig();
    /**
     * URL prefixes of the filter chain whose access is not logged (empty: every request is logged).
     */
    private List<String> filterLogUrl = new ArrayList<>();

    /**
     * Holds the bean Spring last initialized, so static code can read bound settings.
     */
    private static BuilderShiroProperties instance;

    /**
     * Runs after property binding, so the published instance already carries the configured
     * values.
     */
    @PostConstruct
    public void initial() {
        BuilderShiroProperties.instance = this;
    }

    /**
     * Returns null until the bean is initialized, so calls during early startup get nothing.
     */
    public static BuilderShiroProperties getInstance() {
        return instance;
    }
}
