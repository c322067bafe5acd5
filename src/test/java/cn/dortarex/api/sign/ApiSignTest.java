/*
 * End-to-end checks of request signing in the TestHost application through MockMvc, as client demo
 * with secret secret, prefix demo.api and skipping allowed. The cases are signed and unsigned
 * calls to ApiController, an unknown client, exempt and parameterless requests, an @ApiSign method
 * outside the prefix, and the X-Skip-Sign bypass. A last test shows which properties make
 * ApiSignConfiguration create its algorithm bean.
 */
package cn.dortarex.api.sign;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import demo.TestHost;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * can-skip binds to the canSkip property behind the Kotlin isCanSkip.
 */
@SpringBootTest(classes = TestHost.class, properties = {
        "api.sign.client-id=demo", "api.sign.client-secret=secret",
        "api.sign.handler-type-prefix=demo.api", "api.sign.can-skip=true"})
@AutoConfigureMockMvc
class ApiSignTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    ApiSignAlgorithm algorithm;

    // Reads the arguments as key, value pairs and signs them as client demo with the injected
    // algorithm.
    private String sign(String... keyValues) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.add(keyValues[i], keyValues[i + 1]);
        }
        return algorithm.sign(params, "demo");
    }

    @Test
    void prefixHandlerRunsOnlyWithValidSign() throws Exception {
        mvc.perform(get("/api/echo").param("a", "1").param("b", "2").param("sign", sign("a", "1", "b", "2")))
                .andExpect(status().isOk()).andExpect(content().string("12"));
        // The value of a is changed from 1 to 9 after signing, so the recomputed sign differs and
        // the answer is 406.
        mvc.perform(get("/api/echo").param("a", "9").param("b", "2").param("sign", sign("a", "1", "b", "2")))
                .andExpect(status().isNotAcceptable()).andExpect(status().reason("Sign is illegal"));
        mvc.perform(get("/api/echo").param("a", "1"))
                .andExpect(status().isNotAcceptable());
    }

    @Test
    void unknownClientIsBadRequest() throws Exception {
        // This is a well-formed sign for client other; a 400 rather than 406 shows that an unknown
        // client is answered differently from a wrong sign.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = AbstractApiSignAlgorithm.sign(new LinkedMultiValueMap<>(), "other", "secret", timestamp);
        String encoded = Base64.getEncoder().encodeToString((sign + ":other:" + timestamp).getBytes(StandardCharsets.UTF_8));
        mvc.perform(get("/api/echo").param("a", "1").param("sign", encoded))
                .andExpect(status().isBadRequest());
    }

    @Test
    void noApiSignAndParameterlessRequestsPass() throws Exception {
        mvc.perform(get("/api/open").param("a", "1")).andExpect(status().isOk());
        // This request passes with no parameters even though echo lies under the prefix.
        // ClientApiSignAlgorithmTest shows the same empty request refused once the User-Agent is
        // signed.
        mvc.perform(get("/api/echo")).andExpect(status().isOk());
    }

    @Test
    void apiSignMethodOutsidePrefixIsChecked() throws Exception {
        // Outside the prefix, @ApiSign alone brings the check, so a request with no sign gets 406.
        mvc.perform(get("/web/notice").param("title", "x"))
                .andExpect(status().isNotAcceptable()).andExpect(status().reason("Sign is illegal"));
        mvc.perform(get("/web/notice").param("title", "x").param("sign", sign("title", "x")))
                .andExpect(status().isOk());
    }

    @Test
    void skipLetsRequestThrough() throws Exception {
        // TestHost's filter calls skip() on this header, and can-skip=true lets the unsigned
        // request through.
        mvc.perform(get("/api/echo").param("a", "1").header("X-Skip-Sign", "1")).andExpect(status().isOk());
    }

    @Test
    void configuredOnlyWithSecretAndPrefix() {
        // A client secret alone creates no algorithm bean. Adding the prefix yields
        // DefaultClientApiSignAlgorithm, and a bean that the host defines takes its place.
        WebApplicationContextRunner runner = new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ApiSignConfiguration.class))
                .withPropertyValues("api.sign.client-secret=secret");
        runner.run(context -> assertThat(context).doesNotHaveBean(ApiSignAlgorithm.class));
        runner = runner.withPropertyValues("api.sign.handler-type-prefix=demo.api");
        runner.run(context -> assertThat(context).getBean(ApiSignAlgorithm.class).isInstanceOf(DefaultClientApiSignAlgorithm.class));
        ApiSignAlgorithm own = new DefaultClientApiSignAlgorithm(new ApiSignProperties());
        runner.withBean(ApiSignAlgorithm.class, () -> own)
                .run(context -> assertThat(context).getBean(ApiSignAlgorithm.class).isSameAs(own));
    }
}
