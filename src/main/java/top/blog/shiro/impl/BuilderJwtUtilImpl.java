/*
 * Default JWT helpers mixed into implementations: access and refresh tokens are HMAC256-signed
 * JWTs whose claims come from a BuilderJwtUtilBeanImpl's string map, and the payload segment is
 * AES-encrypted after signing. Secrets, lifetimes and the AES key are read from
 * BuilderShiroProperties on every call. Verification therefore decrypts the payload first,
 * restoring the exact signed text, and then checks signature and expiry; access and refresh tokens
 * use different secrets, so neither verifies as the other. Failures surface as
 * CustomAuthenticationException with a code chosen by each method.
 */
package top.blog.shiro.impl;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import java.util.Date;
import java.util.Map;

import top.blog.core.config.RestCodeType;
import top.blog.core.util.AesUtil;
import top.blog.shiro.config.RestShiroType;
import top.blog.shiro.exception.CustomAuthenticationException;
import top.blog.shiro.properties.BuilderShiroProperties;

/**
 * 功能:默认使用同一个密钥.若需进一步区别.可以重写算法密钥。
 *
 */
public interface BuilderJwtUtilImpl {
    /**
     * config.secret 的默认值，部署时应配置自己的密钥
     */
    String SECRET = "YOUR_JWT_SECRET";
    /**
     * config.refresh-secret 的默认值，刷新 token 的秘钥
     */
    String REFRESH_SECRET = "YOUR_REFRESH_SECRET";

    /**
     * 功能：生成 jwt 加密数据。
     */
    default String getToken(BuilderJwtUtilBeanImpl jwtUtilBean) {
        // The lifetime is configured in minutes: a value of 30 gives 30 * 1000 * 60 = 1,800,000 ms
        // from now.
        Date date = new Date(System.currentTimeMillis() + (BuilderShiroProperties.getInstance().getConfig().getTokenExpirationTime()) * 1000 * 60L);
        Algorithm algorithm = Algorithm.HMAC256(BuilderShiroProperties.getInstance().getConfig().getSecret());
        JWTCreator.Builder builder = JWT.create();
        Map<String, String> collection = jwtUtilBean.getCollection();
        for (String key : collection.keySet()) {
            builder.withClaim(key, collection.get(key));
        }
        // Signing covers the plain payload; only afterwards is that segment encrypted, so the
        // signature matches the transmitted text only once it is decrypted again.
        String token = builder.withExpiresAt(date).sign(algorithm);
        return encryptPayload(token);
    }

    /**
     * 功能：校验 token 数据。
     * Aes 解密只能在原有基础上，加载新的内容。否则直接不变修改失败。
     * 所以针对解析和校验，先通过默认在线解析获取原始数据，随后校验使用。
     * <p>
     * 返回 {@link com.auth0.jwt.interfaces.Claim} 可以获取需要的内容
     */
    default Map<String, Claim> verifyToken(String token) throws CustomAuthenticationException {
        //  执行解密算法
        JWTVerifier verifier = JWT.require(Algorithm.HMAC256(BuilderShiroProperties.getInstance().getConfig().getSecret())).build();
        DecodedJWT jwt = null;
        try {
            // A decryption failure throws CustomAuthenticationException here, which the generic
            // catch below turns into USER_INVALID_EXCEPTION.
            token = decryptPayload(token);
            jwt = verifier.verify(token);
        } catch (TokenExpiredException e) {
            // TokenExpiredException is itself a verification exception, so it must be caught
            // before the general case for expiry to be reported instead of invalidity.
            e.printStackTrace();
            //  执行过期类型
            throw new CustomAuthenticationException(RestShiroType.USER_CREDENTIALS_EXPIRED);
        } catch (Exception e) {
            e.printStackTrace();
            //  签名错误或内容被改动
            throw new CustomAuthenticationException(RestShiroType.USER_INVALID_EXCEPTION);
        }
        return jwt.getClaims();
    }

    /**
     * 功能：在线获取原始数据。
     * 不解析过期时间,不校验算法内容正确性
     */
    default Map<String, Claim> parseToken(String token) {
        // Neither the signature nor the expiry is checked: this only decrypts and decodes, so the
        // claims may come from an unverified or expired token; a bad payload still yields
        // BUILD_EXCEPTION.
        token = decryptPayload(token);
        DecodedJWT decodedJwt = JWT.decode(token);
        return decodedJwt.getClaims();
    }

    /**
     * 功能：生成 refreshToken ，用于做token过期时刷新用。
     */
    default String getRefreshToken(BuilderJwtUtilBeanImpl jwtUtilBean) {
        // The refresh lifetime is in hours: 24 gives 24 * 60 * 1000 * 60 = 86,400,000 ms.
        Date date = new Date(System.currentTimeMillis() + (BuilderShiroProperties.getInstance().getConfig().getTokenRefreshVoucher()) * 60 * 1000 * 60L);
        Algorithm algorithm = Algorithm.HMAC256(BuilderShiroProperties.getInstance().getConfig().getRefreshSecret());
        JWTCreator.Builder builder = JWT.create();

        Map<String, String> collection = jwtUtilBean.getCollection();
        for (String key : collection.keySet()) {
            builder.withClaim(key, collection.get(key));
        }
        String token = builder.withExpiresAt(date).sign(algorithm);
        return encryptPayload(token);
    }


    /**
     * 功能：验证 refresh-token 数据。
     */
    default Map<String, Claim> verifyRefreshToken(String token) throws CustomAuthenticationException {
        // Any failure, including an undecryptable payload or a wrong signature, is reported as an
        // expired refresh credential.
        try {
            token = decryptPayload(token);

            JWTVerifier verifier = JWT.require(Algorithm.HMAC256(BuilderShiroProperties.getInstance().getConfig().getRefreshSecret())).build();
            DecodedJWT jwt = verifier.verify(token);
            return jwt.getClaims();
        } catch (Exception e) {
            e.printStackTrace();
            //  执行过期类型
            throw new CustomAuthenticationException(RestShiroType.USER_REFRESH_CREDENTIALS_EXPIRED);
        }
    }

    /**
     * 功能：加密处理。
     * tips: jwt token 只能进行过期算法校验，但是可以在线查看明文内容。所以这里选择了对 payload 内容进行加密处理。
     */
    default String encryptPayload(String token) throws CustomAuthenticationException {
        try {
            // A JWT has three dot-separated parts (header, payload, signature) and only the middle
            // one is transformed; input with fewer parts fails on indexing and becomes
            // BUILD_EXCEPTION.
            String[] split = token.split("\\.");
            String load = split[1];
            String encryptLoad = AesUtil.encrypt(load, BuilderShiroProperties.getInstance().getConfig().getAesKey());
            return split[0] + "." + encryptLoad + "." + split[2];
        } catch (Exception e) {
            e.printStackTrace();
            throw new CustomAuthenticationException(RestCodeType.BUILD_EXCEPTION);
        }
    }

    /**
     * 功能：解密处理。
     */
    default String decryptPayload(String token) throws CustomAuthenticationException {
        try {
            // Mirrors encryptPayload with the same configured AES key, so both sides must see the
            // same key setting.
            String[] split = token.split("\\.");
            String load = split[1];
            String decryptLoad = AesUtil.decrypt(load, BuilderShiroProperties.getInstance().getConfig().getAesKey());
            return split[0] + "." + decryptLoad + "." + split[2];
        } catch (Exception e) {
            e.printStackTrace();
            throw new CustomAuthenticationException(RestCodeType.BUILD_EXCEPTION);
        }
    }
}
