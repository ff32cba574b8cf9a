package top.blog.example;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import top.blog.shiro.impl.BuilderShiroFilterImpl;

/**
 * Example web app: the caller's part. The library reaches it only through auto-configuration.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * One rule of the app's own, placed before the library's defaults.
     */
    @Bean
    public BuilderShiroFilterImpl builderShiroFilter() {
        return new BuilderShiroFilterImpl() {
            @Override
            public void getAnonAuthentication(Map<String, String> filterMap) {
                filterMap.put("/public/**", "anon");
            }

            @Override
            public void getTokenAuthentication(Map<String, String> filterMap) {
            }
        };
    }
}
