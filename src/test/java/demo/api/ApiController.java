/*
 * Test handlers under /api, with mapping name demo: echo joins its two parameters, and @NoApiSign
 * exempts open from signing.
 */
package demo.api;

import cn.dortarex.api.sign.NoApiSign;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Matched by api.sign.handler-type-prefix=demo.api.
 */
@RestController
@RequestMapping(value = "/api", name = "demo")
public class ApiController {

    @RequestMapping(value = "/echo", method = RequestMethod.GET, name = "echo")
    public String echo(@RequestParam(required = false) String a, @RequestParam(defaultValue = "2") String b) {
        // With neither parameter sent, a is null and b takes its default, so the result is
        // "null2".
        return a + b;
    }

    @NoApiSign
    @RequestMapping("/open")
    public String open(String a) {
        return "open " + a;
    }
}
