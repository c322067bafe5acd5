/*
 * Test host: @SpringBootConfiguration with @EnableAutoConfiguration does no component scanning, so
 * @Import registers ApiController and WebController. A servlet filter turns an X-Skip-Sign header
 * into a call to AbstractApiSignAlgorithm.skip().
 */
package demo;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import cn.dortarex.api.sign.AbstractApiSignAlgorithm;
import cn.dortarex.api.sign.ApiSign;
import demo.api.ApiController;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A host application for the tests: the library comes in through its auto-configurations.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import({ApiController.class, TestHost.WebController.class})
public class TestHost {

    @Bean
    Filter skipSignFilter() {
        // It runs as a servlet filter ahead of the dispatcher, so the mark is set before any
        // signature check; whether the mark takes effect still depends on can-skip.
        return (request, response, chain) -> {
            if (((HttpServletRequest) request).getHeader("X-Skip-Sign") != null) {
                AbstractApiSignAlgorithm.skip();
            }
            chain.doFilter(request, response);
        };
    }

    /**
     * Outside api.sign.handler-type-prefix.
     */
    @RestController
    public static class WebController {

        /**
         * Its class name, demo.TestHost$WebController, does not start with demo.api.
         */
        @ApiSign
        @RequestMapping("/web/notice")
        public String notice(String title) {
            return "notice " + title;
        }
    }
}
