/*
 * Unit tests of DefaultClientApiSignAlgorithm on mock requests with no Spring context, as client
 * demo with secret secret. They cover a stale or undecodable sign, skip() needing canSkip, a
 * signed User-Agent header, and ApiSignHandlerInterceptor refusing an unsigned request.
 */
package cn.dortarex.api.sign;

import demo.api.ApiController;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ClientApiSignAlgorithmTest {

    /**
     * The algorithm holds this same properties object, so setters called in a test take effect at
     * once; each test gets a fresh instance.
     */
    private final ApiSignProperties properties = new ApiSignProperties();
    private final DefaultClientApiSignAlgorithm algorithm = new DefaultClientApiSignAlgorithm(properties);

    ClientApiSignAlgorithmTest() {
        properties.setClientId("demo");
        properties.setClientSecret("secret");
    }

    /**
     * skipNeedsCanSkip binds a request to RequestContextHolder, and clearing it keeps that binding
     * out of the next test.
     */
    @AfterEach
    void reset() {
        RequestContextHolder.resetRequestAttributes();
    }

    private MockHttpServletRequest request(String sign) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("a", "1");
        request.addParameter("sign", sign);
        return request;
    }

    @Test
    void oldTimestampAndUndecodableSignAreRefused() {
        // The timestamp is one second past the window: with the default 300000 ms it is 301000 ms
        // old. The refusal therefore comes from time alone, even though the sign matches its
        // parameters.
        String old = String.valueOf(System.currentTimeMillis() - properties.getAllowableClientTimeDifference() - 1000);
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("a", "1");
        String sign = algorithm.base64Sign(AbstractApiSignAlgorithm.sign(params, "demo", "secret", old), "demo", old);
        assertThatThrownBy(() -> algorithm.checkSign(request(sign))).isInstanceOf(IllegalSignException.class);
        // "%%%" is not Base64, so the decoder's failure surfaces as IllegalSignException.
        assertThatThrownBy(() -> algorithm.checkSign(request("%%%"))).isInstanceOf(IllegalSignException.class);
    }

    @Test
    void skipNeedsCanSkip() {
        MockHttpServletRequest request = request("wrong");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // The skip mark is set while canSkip is off, so the bad sign still fails. After canSkip is
        // set, the same request passes without calling skip() again.
        AbstractApiSignAlgorithm.skip();
        assertThatThrownBy(() -> algorithm.checkSign(request)).isInstanceOf(IllegalSignException.class);
        properties.setCanSkip(true);
        assertThatCode(() -> algorithm.checkSign(request)).doesNotThrowAnyException();
    }

    @Test
    void userAgentIsSignedAndParameterlessRequestsAreChecked() throws Exception {
        properties.setVerifyUserAgent(true);
        assertThat(algorithm.isSimple()).isFalse();
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("a", "1");
        // User-Agent is added as a parameter here because checkSign puts the header into the map
        // under that name before recomputing.
        params.add("User-Agent", "curl");
        MockHttpServletRequest request = request(algorithm.sign(params, "demo"));
        request.addHeader("User-Agent", "curl");
        assertThatCode(() -> algorithm.checkSign(request)).doesNotThrowAnyException();
        MockHttpServletRequest other = request(algorithm.sign(params, "demo"));
        other.addHeader("User-Agent", "wget");
        assertThatThrownBy(() -> algorithm.checkSign(other)).isInstanceOf(IllegalSignException.class);

        ApiSignHandlerInterceptor interceptor = new ApiSignHandlerInterceptor(algorithm, new String[]{"demo.api"});
        HandlerMethod handler = new HandlerMethod(new ApiController(), "echo", String.class, String.class);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // With the User-Agent signed, an empty request to echo under demo.api is refused with
        // status 406 and error message ILLEGAL_SIGN.
        assertThat(interceptor.preHandle(new MockHttpServletRequest(), response, handler)).isFalse();
        assertThat(response.getStatus()).isEqualTo(406);
        assertThat(response.getErrorMessage()).isEqualTo("ILLEGAL_SIGN");
    }
}
