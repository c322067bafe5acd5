/*
 * Drives the API test console of the TestHost application through MockMvc, with console user admin
 * and password pw. Login expects an MD5 hex of username and password and answers 204. It leaves
 * either a session or, when asked, a remember-me cookie. The guard admits a request carrying
 * either and turns others away with 401 or a redirect, depending on Accept. Further tests cover
 * the console page, the dev switch and repository override in a bare context, and the JSON that
 * GenApiJson writes.
 */
package cn.dortarex.api.test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import com.fasterxml.jackson.databind.ObjectMapper;
import demo.TestHost;
import demo.api.ApiController;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.util.DigestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest(classes = TestHost.class, properties = {"api.test.username=admin", "api.test.password=pw"})
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ApiTestConsoleTest {

    // Login sends the MD5 hex of the username followed by the password, here of "adminpw", not
    // "pw" itself.
    private static final String PASSWORD = DigestUtils.md5DigestAsHex("adminpw".getBytes());

    @Autowired
    MockMvc mvc;

    private MvcResult login(String password, String remeberMe) throws Exception {
        return mvc.perform(post("/_t/login").param("username", "admin").param("password", password)
                .param("remeberMe", remeberMe)).andReturn();
    }

    @Test
    void loginOpensPropertiesAndPinyin() throws Exception {
        MvcResult result = login(PASSWORD, "false");
        assertThat(result.getResponse().getStatus()).isEqualTo(204);
        // The session of the login request carries the login into the following calls.
        MockHttpSession session = (MockHttpSession) result.getRequest().getSession();
        // paths[0] is "_t", the default of api.test.paths, which is why the console lives under
        // /_t.
        mvc.perform(get("/_t/properties").session(session))
                .andExpect(status().isOk()).andExpect(header().exists(HttpHeaders.ETAG))
                .andExpect(jsonPath("$.paths[0]").value("_t"));
        // Two word values sent in one request come back as a map from each word to its initials.
        mvc.perform(post("/_t/pinyin").param("word", "中国", "测试").session(session))
                .andExpect(status().isOk()).andExpect(header().exists(HttpHeaders.ETAG))
                .andExpect(jsonPath("$['中国']").value("zg")).andExpect(jsonPath("$['测试']").value("cs"));
    }

    @Test
    void wrongOrEmptyLoginIsRefused() throws Exception {
        // A wrong password gets a 422 with a message body. A blank username instead escapes
        // MockMvc as an exception carrying that root cause message.
        MvcResult result = login("wrong", "false");
        assertThat(result.getResponse().getStatus()).isEqualTo(422);
        assertThat(result.getResponse().getContentAsString(StandardCharsets.UTF_8)).contains("用户名或密码不正确");
        assertThatThrownBy(() -> mvc.perform(post("/_t/login").param("username", "").param("password", "x")))
                .hasRootCauseMessage("请输入用户名");
    }

    @Test
    void rememberMeCookieLogsInAgainAndForgedOneIsCleared() throws Exception {
        Cookie cookie = login(PASSWORD, "true").getResponse().getCookie(RememberMeService.COOKIE_NAME);
        assertThat(cookie.isHttpOnly()).isTrue();
        // The cookie alone, without a session, is enough to open the properties.
        mvc.perform(get("/_t/properties").cookie(cookie)).andExpect(status().isOk());
        // Replacing the last four Base64 characters changes the end of the digest, so the cookie
        // no longer matches. The request gets 401, and the cookie comes back with max age 0, as
        // autoLogin does on a mismatch.
        Cookie forged = new Cookie(cookie.getName(), cookie.getValue().substring(0, cookie.getValue().length() - 4) + "AAAA");
        mvc.perform(get("/_t/properties").cookie(forged).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isUnauthorized()).andExpect(cookie().maxAge(RememberMeService.COOKIE_NAME, 0));
    }

    @Test
    void guardAnswersJsonAndBrowserCallers() throws Exception {
        // A JSON caller gets 401 with body redirect:login. An HTML caller is redirected to the
        // login anchor of the console page, even for api.json.
        mvc.perform(get("/_t/api.json").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isUnauthorized()).andExpect(content().string("redirect:login"));
        mvc.perform(get("/_t/html/a").accept(MediaType.TEXT_HTML))
                .andExpect(redirectedUrl("/_t/index.html#login"));
        mvc.perform(get("/_t/api.json").accept(MediaType.TEXT_HTML))
                .andExpect(redirectedUrl("/_t/index.html#login"));
    }

    @Test
    void consolePageIsServed() throws Exception {
        // The bare console path redirects to index.html, which is served without login.
        mvc.perform(get("/_t")).andExpect(redirectedUrl("/_t/index.html"));
        mvc.perform(get("/_t/index.html"))
                .andExpect(status().isOk()).andExpect(content().string(containsString("id=\"login\"")));
    }

    @Test
    void devTurnsGuardOffAndHostRepositoryReplacesDefault(CapturedOutput output) {
        // This repository finds no user for any name.
        ApiTestUserRepository own = username -> null;
        WebApplicationContextRunner runner = new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ApiTestConfiguration.class));
        runner.run(context -> assertThat(context).hasBean("apiTestFilter"));
        assertThat(output).contains("open _t: http://");
        runner.withPropertyValues("api.test.dev=true").withBean(ApiTestUserRepository.class, () -> own)
                .run(context -> {
                    assertThat(context).doesNotHaveBean("apiTestFilter");
                    assertThat(context).getBean(ApiTestUserRepository.class).isSameAs(own);
                });
    }

    @Test
    @SuppressWarnings("unchecked")
    void genApiJsonDescribesRequestMappings() throws Exception {
        String entries = GenApiJson.gen(ApiController.class).trim();
        // The text from gen ends with one extra character after the last entry. That character is
        // cut before the text is wrapped in brackets to parse as a JSON list.
        List<Map<String, Object>> api = new ObjectMapper().readValue(
                "[" + entries.substring(0, entries.length() - 1) + "]", List.class);
        Map<String, Object> echo = api.stream().filter(e -> "/api/echo".equals(e.get("url"))).findFirst().get();
        assertThat(echo).containsEntry("method", "GET").containsEntry("name", "echo").containsEntry("resource", "demo");
        // a has no default, so its value is empty, while b shows its defaultValue 2.
        assertThat((Map<String, String>) echo.get("params")).containsEntry("a", "").containsEntry("b", "2");
        // gen also accepts a single handler Method.
        assertThat(GenApiJson.gen(ApiController.class.getMethod("open", String.class))).contains("\"url\": \"/api/open\"");
    }
}
