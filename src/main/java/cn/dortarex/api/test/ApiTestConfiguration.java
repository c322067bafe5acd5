/*
 * Adds a password-guarded API test console to a Spring web application. It provides a fallback
 * user repository built from configured credentials, a remember-me service, and static-resource
 * and redirect mappings under the configured test path. It also registers a filter that guards
 * that path's data endpoints, and a controller for login, path lookup and pinyin initials. Login
 * stores the user in the session under the key the filter reads, so both must agree on it.
 */
package cn.dortarex.api.test;

import cn.dortarex.lang.util.Sha1DigestUtil;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(ApiProperties.class)
public class ApiTestConfiguration {

    /**
     * Registered only when no other ApiTestUserRepository bean exists, this repository knows a
     * single user taken from ApiProperties.
     */
    @ConditionalOnMissingBean(ApiTestUserRepository.class)
    @Bean
    @ConditionalOnWebApplication
    public ApiTestUserRepository apiTestUserRepository(ApiProperties properties) {
        return new ApiTestUserRepository() {
            @Override
            public ApiTestUser findByUsername(String username) {
                // A null username would throw here, but login rejects blank names before it calls
                // this.
                if (!username.equals(properties.getUsername())) {
                    return null;
                }
                return new ApiTestUser() {
                    @Override
                    public String getUsername() {
                        return properties.getUsername();
                    }

                    @Override
                    public String getPassword() {
                        // The stored password is the MD5 hex of the username followed by the
                        // configured password. A client must therefore submit that digest, not the
                        // plain password: user admin with password secret must send
                        // md5Hex("adminsecret").
                        return DigestUtils.md5DigestAsHex((getUsername() + properties.getPassword()).getBytes());
                    }
                };
            }
        };
    }

    @Bean
    public RememberMeService rememberMeService(ApiTestUserRepository apiTestUserRepository, ApiProperties properties) {
        // The remember-me cookie logic is keyed by the configured secret and resolves users
        // through the same repository that login uses.
        return new RememberMeService(properties.getRememberMeKey(), apiTestUserRepository);
    }

    @Configuration
    @ConditionalOnWebApplication
    protected static class WebMvcConfigurer extends WebMvcConfigurerAdapter {

        @Autowired
        private ApiProperties properties;

        private String testPath;
        private String[] apiPath;


        @Override
        public void addResourceHandlers(ResourceHandlerRegistry registry) {
            //匹配资源文件
            registry.addResourceHandler(testPath + "/**").addResourceLocations("classpath:/META-INF/_t/", "classpath:/_t/").setCachePeriod(600);

        }

        @Override
        public void addViewControllers(ViewControllerRegistry registry) {
            //匹配Api测试首页
            registry.addRedirectViewController(testPath, testPath + "/index.html");

        }

        @PostConstruct
        public void init() {
            testPath = properties.getPath();
            // These are exact patterns with no wildcard, so with a path of /_t the filter covers
            // /_t/path, /_t/pinyin and five JSON files. /login and the static files stay
            // unguarded, which lets a signed-out user reach the login form.
            apiPath = new String[]{testPath + "/path", testPath + "/pinyin", testPath + "/api.json", testPath + "/code.json", testPath + "/datastructure.json", testPath + "/field.json", testPath + "/tree.json"};
        }



        /**
         * The filter exists only when api.test.dev is false or absent, so setting it to true opens
         * every endpoint.
         */
        @Bean
        @ConditionalOnProperty(prefix = "api.test", name = "dev", havingValue = "false", matchIfMissing = true)
        public FilterRegistrationBean apiTestFilter(RememberMeService rememberMeService) {
            //匹配路径
            FilterRegistrationBean registrationBean = new FilterRegistrationBean(new ApiTestFilter(rememberMeService));
            // This depends on init() having already filled apiPath from the configured path.
            registrationBean.addUrlPatterns(apiPath);
            registrationBean.setOrder(ApiTestFilter.DEFAULT_ORDER);
            return registrationBean;
        }

    }

    @RestController
    @RequestMapping("${api.test.path:/_t}")
    @ConditionalOnWebApplication
    protected static class ApiTestController {

        private Logger log = LoggerFactory.getLogger(ApiTestController.class);

        /**
         * This is the same key the filter reads, so a session set here passes the filter.
         */
        private String defaultApiTestSigninUserKey = ApiTestFilter.DEFAULT_API_TEST_SIGNIN_USER_KEY;

        private final RememberMeService rememberMeService;
        private final ApiTestUserRepository apiTestUserRepository;
        private final ApiProperties properties;

        @Autowired
        public ApiTestController(RememberMeService rememberMeService, ApiTestUserRepository apiTestUserRepository, ApiProperties properties) {
            this.rememberMeService = rememberMeService;
            this.apiTestUserRepository = apiTestUserRepository;
            this.properties = properties;
        }

        @RequestMapping(value = "/login", method = RequestMethod.POST)
        public Object login(String username, String password, Boolean remeberMe, HttpServletRequest request, HttpServletResponse response) {
            // Assert.hasText throws IllegalArgumentException for null or blank input, so the
            // lookup below always receives text.
            Assert.hasText(username, "请输入用户名");
            Assert.hasText(password, "请输入密码");
            if (remeberMe == null) {
                remeberMe = false;
            }
            ApiTestUser apiTestUser = apiTestUserRepository.findByUsername(username);
            // An unknown user and a wrong password give the same 422 reply, so the response does
            // not reveal which one failed.
            if (apiTestUser == null || !password.equals(apiTestUser.getPassword())) {
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(Collections.singletonMap("message", "用户名或密码不正确"));
            }
            request.getSession().setAttribute(defaultApiTestSigninUserKey, apiTestUser);
            if (remeberMe) {
                // The submitted value is passed on as received, which for the default repository
                // is the digest rather than the plain password.
                rememberMeService.onLoginSuccess(request, response, username, password);
            }

            return ResponseEntity.noContent().build();
        }

        @RequestMapping(value = "/path", method = RequestMethod.GET)
        public Object path() {
            return properties.getPath();
        }

        @RequestMapping(value = "/pinyin", method = RequestMethod.GET)
        public Object pinyin(String[] word) {
            // Duplicate words collapse into a single map entry.
            Assert.notEmpty(word, "word不能为空");
            Map<String, String> map = new HashMap<>();
            for (String w : word) {
                try {
                    map.put(w, PinyinHelper.getShortPinyin(w));

                } catch (Exception e) {
                    // A word that fails conversion is logged and left out of the result, and the
                    // remaining words are still returned.
                    log.error(e.getMessage(), e);
                }
            }
            // The ETag is the quoted SHA-1 hex of the map's string form, so identical results
            // produce the same tag.
            String etag = "\"" + Sha1DigestUtil.shaHex(map.toString().getBytes()) + "\"";
            return ResponseEntity.ok().header("ETag", etag).body(map);
        }
    }

}
