/*
 * Checks API signatures before matching controller methods run, by handing the current HTTP
 * request to ApiSignAlgorithm.checkSign.
 */
package cn.dortarex.api.sign

import javax.servlet.http.HttpServletRequest
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Before
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order

/**
 * 签名验证
 */
@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE + 20)
class ApiSignAspect {

  @Autowired(required = false)
  lateinit var request: HttpServletRequest

  @Autowired
  lateinit var apiSignAlgorithm: ApiSignAlgorithm

  /**
   * A method matches when it or its class has ApiSign, neither has NoApiSign, and the method
   * itself carries RequestMapping, so NoApiSign overrides ApiSign.
   */
  @Before("(!@annotation(cn.dortarex.api.sign.NoApiSign)&&!@within(cn.dortarex.api.sign.NoApiSign))&&(@annotation(cn.dortarex.api.sign.ApiSign)||@within(cn.dortarex.api.sign.ApiSign))&&@annotation(org.springframework.web.bind.annotation.RequestMapping)")
  fun verify() {
    apiSignAlgorithm.checkSign(request)
  }
}
