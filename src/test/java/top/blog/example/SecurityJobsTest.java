/*
 * Drives the example app through MockMvc with properties that set the token secrets, the AES key,
 * a refresh voucher of 2, an IP limit of five and code 20404 for unknown users. Each test checks
 * one job from the outside: login, token checks, refresh, path rules, IP limiting, and token
 * signing and lifetime.
 */
package top.blog.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import top.blog.core.util.AesUtil;
import top.blog.shiro.authentication.BuilderAuthenticationToken;
import top.blog.shiro.bean.JwtUtilBean;
import top.blog.shiro.impl.BuilderShiroServiceImpl;

/**
 * The library's jobs, through the example app as Spring Boot joins it. The IP counts are static,
 * so each test gives its requests an address of its own.
 */
@SpringBootTest(properties = {
        "blog.builder.shiro.config.token-refresh-voucher=2",
        "blog.builder.shiro.config.secret=token secret of the test",
        "blog.builder.shiro.config.refresh-secret=refresh secret of the test",
        "blog.builder.shiro.config.aes-key=aes key of test!",
        "blog.builder.shiro.config.ip-config.enable=true",
        "blog.builder.shiro.config.ip-config.allow-count=5",
        "blog.builder.shiro.shiro-code-config.user-does-not-exist.code=20404"})
@AutoConfigureMockMvc
class SecurityJobsTest {

    // Static because JUnit makes a new instance for each test, so the counter must outlive
    // instances to hand out distinct addresses.
    private static int addresses;

    @Autowired
    MockMvc mvc;

    @Autowired
    ExampleShiroService service;

    private String ip;

    @BeforeEach
    void ownAddress() {
        ip = "192.0.2." + (++addresses);
    }

    private MockHttpServletRequestBuilder from(MockHttpServletRequestBuilder request) {
        // IpUtil takes the first X-Forwarded-For entry, so this header decides which IP the
        // request is counted against.
        return request.header("X-Forwarded-For", ip);
    }

    private ResultActions login(String name, String password) throws Exception {
        return mvc.perform(from(post("/user/anon/login")).param("name", name).param("password", password));
    }

    // Logs in as admin afresh on each call and reads one field of the JSON answer, token or
    // refreshToken.
    private String loginFor(String field) throws Exception {
        String body = login("admin", "admin123").andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$." + field);
    }

    private ResultActions info(String authorization) throws Exception {
        return mvc.perform(from(post("/user/info")).header("Authorization", authorization));
    }

    private void refused(ResultActions result, int code) throws Exception {
        // Matches what RestWriteUtil writes: a JSON body whose code field carries the response
        // code.
        result.andExpect(content().contentTypeCompatibleWith("application/json")).andExpect(jsonPath("$.code").value(code));
    }

    @Test
    void loginThenTokenReachesInfo() throws Exception {
        info("Basic " + loginFor("token"))
                .andExpect(jsonPath("$.user.name").value("admin"))
                .andExpect(jsonPath("$.user.password").doesNotExist())
                .andExpect(jsonPath("$.admin").value(true));
    }

    @Test
    void noAuthorizationHeaderIsInvalid() throws Exception {
        refused(mvc.perform(from(post("/user/info"))), 20000);
    }

    @Test
    void badTokensAreRefused() throws Exception {
        String token = loginFor("token");
        // Swapping the last two characters breaks the signature; the endsWith check makes the
        // replacement differ from what was there.
        String tampered = token.substring(0, token.length() - 2) + (token.endsWith("AA") ? "BB" : "AA");
        refused(info("Basic " + tampered), 20000);
        // A refresh token is refused in place of an access token.
        refused(info("Basic " + loginFor("refreshToken")), 20000);
        // Without the Basic prefix even a good token is refused.
        refused(info(token), 20000);
    }

    @Test
    void tokenOfAVanishedUserIsRefused() throws Exception {
        JwtUtilBean bean = new JwtUtilBean();
        bean.setUserId(99);
        bean.setRefreshValue("99");
        // The token is properly signed, yet user 99 is not in the store, so the lookup in onSign
        // fails and the configured 20404 comes back.
        refused(info("Basic " + service.getJwtUtil().getToken(bean)), 20404);
    }

    @Test
    void refusedLoginsAnswerTheirCodes() throws Exception {
        refused(login("admin", "wrong"), 20000);
        // A wrong password gets 20000, while an unknown name gets the code set in the properties.
        refused(login("nobody", "admin123"), 20404);
    }

    @Test
    void refreshTokenGivesAWorkingToken() throws Exception {
        String body = mvc.perform(from(post("/user/anon/refresh")).param("refreshToken", loginFor("refreshToken")))
                .andReturn().getResponse().getContentAsString();
        info("Basic " + JsonPath.read(body, "$.token")).andExpect(jsonPath("$.user.name").value("admin"));
        // An access token is refused in place of a refresh token, with 20200.
        refused(mvc.perform(from(post("/user/anon/refresh")).param("refreshToken", loginFor("token"))), 20200);
    }

    @Test
    void rulesLetSomeRequestsPassWithoutToken() throws Exception {
        // OPTIONS passes without a token, as do GET /hello and POST /public/hello under the app's
        // anon rule, while POST /hello is refused.
        mvc.perform(from(options("/user/info"))).andExpect(status().isOk());
        mvc.perform(from(get("/hello"))).andExpect(content().string("hello"));
        mvc.perform(from(post("/public/hello"))).andExpect(content().string("hello"));
        refused(mvc.perform(from(post("/hello"))), 20000);
    }

    @Test
    void ipLimitRefusesAttemptsPastAllowCount() throws Exception {
        // With allow-count 5, five failed logins from one IP each get 20000; the sixth gets 10100
        // even with the right password.
        for (int i = 0; i < 5; i++) {
            refused(login("admin", "wrong"), 20000);
        }
        refused(login("admin", "admin123"), 10100);
    }

    @Test
    void ipLimitCountsConcurrentVisits() throws Exception {
        BuilderAuthenticationToken token = new BuilderAuthenticationToken();
        token.setIp(ip);
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // Eight threads make 10,000 calls each and invokeAll returns only when all are done, so
        // the count must be exactly 80,000; a lost update would leave it lower.
        pool.invokeAll(Collections.nCopies(8, () -> {
            for (int i = 0; i < 10_000; i++) {
                service.ipLimit(token, 100_000, 1);
            }
            return null;
        }));
        pool.shutdown();
        assertThat(BuilderShiroServiceImpl.concurrentMap.get(ip).getVisitCount()).isEqualTo(80_000);
    }

    @Test
    void tokensAreSignedWithTheConfiguredKeys() throws Exception {
        // Once its payload is decrypted, each token type must verify with its own HMAC256 secret.
        JWT.require(Algorithm.HMAC256("token secret of the test")).build().verify(plain(loginFor("token")));
        JWT.require(Algorithm.HMAC256("refresh secret of the test")).build().verify(plain(loginFor("refreshToken")));
    }

    private String plain(String token) throws Exception {
        String[] split = token.split("\\.");
        // The middle segment is the AES-encrypted payload; the test key is 16 UTF-8 bytes, so it
        // is an AES-128 key.
        return split[0] + "." + AesUtil.decrypt(split[1], "aes key of test!") + "." + split[2];
    }

    @Test
    void refreshTokenLivesTheVoucherHours() throws Exception {
        long now = System.currentTimeMillis();
        // A voucher of 2 gives the refresh token two hours, 7,200,000 ms, and the access token is
        // expected to last one hour, each within a minute of slack.
        assertThat(expiresAt(loginFor("refreshToken")).getTime() - now).isCloseTo(7200_000L, within(60_000L));
        assertThat(expiresAt(loginFor("token")).getTime() - now).isCloseTo(3600_000L, within(60_000L));
    }

    private Date expiresAt(String token) {
        // decryptPayload returns a token that JWT.decode can read, which yields the expiry claim.
        return JWT.decode(service.getJwtUtil().decryptPayload(token)).getExpiresAt();
    }
}
