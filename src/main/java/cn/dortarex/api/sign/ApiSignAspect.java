/*
 * Spring AOP aspect that checks the API signature before a handler method runs. It delegates to
 * ApiSignAlgorithm.checkSign with the injected request, and its precedence of HIGHEST_PRECEDENCE
 * plus 20 places it early among ordered advice.
 */
package cn.dortarex.api.sign;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * The type Api sign aspect.
 */
@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE + 20)
public class ApiSignAspect {
    private Logger log = LoggerFactory.getLogger(ApiSignAspect.class);

    @Autowired(required = false)
    private HttpServletRequest request;

    @Autowired
    private ApiSignAlgorithm apiSignAlgorithm;

    @Before("(!@annotation(cn.dortarex.api.sign.NoApiSign)&&!@within(cn.dortarex.api.sign.NoApiSign))" +
            "&&(@annotation(cn.dortarex.api.sign.ApiSign)" +
            "||@within(cn.dortarex.api.sign.ApiSign))" +
            "&&@annotation(org.springframework.web.bind.annotation.RequestMapping)")
    public void verify() {
        apiSignAlgorithm.checkSign(request);
    }
}
