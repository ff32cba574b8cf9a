/*
 * Holds the claims of an access token: getCollection turns the four fields into string pairs for
 * signing, and getBean reads the same four keys back from decoded JWT claims into this instance
 * and returns it.
 */
package top.blog.shiro.bean;

import com.auth0.jwt.interfaces.Claim;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import top.blog.shiro.impl.BuilderJwtUtilBeanImpl;

@Data
public class JwtUtilBean implements BuilderJwtUtilBeanImpl {

    private int userId;

    private int place;

    private int version;

    private String refreshValue;

    @Override
    public Map<String, String> getCollection() {
        Map<String, String> map = new HashMap<>();
        map.put("userId", String.valueOf(userId));
        map.put("place", String.valueOf(place));
        map.put("version", String.valueOf(version));
        map.put("refreshValue", refreshValue);
        return map;
    }

    @Override
    public JwtUtilBean getBean(Map<String, Claim> value) {
        // A missing key makes get return null so asString throws, and a non-numeric string makes
        // parseInt throw NumberFormatException.
        setUserId(Integer.parseInt(value.get("userId").asString()));
        setPlace(Integer.parseInt(value.get("place").asString()));
        setVersion(Integer.parseInt(value.get("version").asString()));
        setRefreshValue(value.get("refreshValue").asString());
        return this;
    }
}
