/*
 * Lets a request through when its session holds an ApiTestUser, or when the remember-me service
 * restores one, which is then saved to the session. Otherwise it answers JSON clients with 401 and
 * "redirect:login" and sends others to the console's login page.
 */
package cn.dortarex.api.test

import org.springframework.core.Ordered
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.web.filter.OncePerRequestFilter
import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Api测试登录校验过滤器
 *
 */
class ApiTestFilter(private val rememberMeService: RememberMeService) : OncePerRequestFilter(), Ordered {

  private var order = DEFAULT_ORDER

  override fun getOrder(): Int {
    return order
  }

  fun setOrder(order: Int) {
    this.order = order
  }

  override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
    val defaultApiTestSigninUserKey = DEFAULT_API_TEST_SIGNIN_USER_KEY
    var signinApiTestUser: ApiTestUser? = request.session.getAttribute(defaultApiTestSigninUserKey) as ApiTestUser?
    if (signinApiTestUser == null) {
      signinApiTestUser = rememberMeService.autoLogin(request, response)
      if (signinApiTestUser != null) {
        request.session.setAttribute(defaultApiTestSigninUserKey, signinApiTestUser)
        filterChain.doFilter(request, response)
      } else {
        val accept = request.getHeader(HttpHeaders.ACCEPT)
        val mediaTypes = MediaType.parseMediaTypes(accept)
        if (mediaTypes.size > 0 && mediaTypes[0].includes(MediaType.APPLICATION_JSON)) {
          response.status = HttpStatus.UNAUTHORIZED.value()
          response.writer.use {
            it.print("redirect:login")
            it.flush()
          }
        } else {
          // /api/md/foo and /api/api.json both become /api/index.html#login.
          response.sendRedirect(request.requestURI.replace("/((html|md|field)/.*|[^/]*)$".toRegex(), "/") + "index.html#login")
        }
      }
    } else {
      filterChain.doFilter(request, response)
    }
  }

  companion object {

    const val DEFAULT_ORDER = -9800

    /**
     * Mutable; the controller copies it when constructed, so a later change splits the two.
     */
    var DEFAULT_API_TEST_SIGNIN_USER_KEY = "DEFAULT_API_TEST_SIGNIN_USER_KEY"
  }
}
