/*
 * Holds only the refresh value of a refresh token; getCollection writes it under the key
 * refreshValue, and getBean reads that same key back from decoded JWT claims into this instance.
 */
package top.blog.shiro.bean;

import com.auth0.jwt.interfaces.Claim;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import top.blog.shiro.impl.BuilderJwtUtilBeanImpl;

@Data
public class JwtUtilRefreshBean implements BuilderJwtUtilBeanImpl {

    private String refreshValue;

    @Override
    public Map<String, String> getCollection() {
        Map<String, String> map = new HashMap<>();
        map.put("refreshValue", refreshValue);
        return map;
    }

    @Override
    public JwtUtilRefreshBean getBean(Map<String, Claim> value) {
        setRefreshValue(value.get("refreshValue").asString());
        return this;
    }
}
