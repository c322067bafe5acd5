/*
 * Issues and checks the remember-me cookie of the API test console. onLoginSuccess stores the
 * username, an expiry MAX_AGE seconds ahead, and a digest over both plus the password and the
 * service key. autoLogin reads these back and loads the user from ApiTestUserRepository. It
 * recomputes the digest with the stored password and returns the user only when it matches,
 * clearing the cookie otherwise.
 */
package cn.dortarex.api.test

import cn.dortarex.lang.util.Sha1DigestUtil
import java.security.MessageDigest
import java.util.Base64
import javax.servlet.http.Cookie
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * 记住我: cookie 为 Base64(username:expiry:sha1(username:expiry:password:key))
 */
class RememberMeService(private val key: String, private val apiTestUserRepository: ApiTestUserRepository) {

  fun onLoginSuccess(request: HttpServletRequest, response: HttpServletResponse, username: String, password: String) {
    val expiry = System.currentTimeMillis() + MAX_AGE * 1000L
    val value = "$username:$expiry:${digest(username, expiry, password)}"
    response.addCookie(cookie(request, Base64.getUrlEncoder().encodeToString(value.toByteArray()), MAX_AGE))
  }

  fun autoLogin(request: HttpServletRequest, response: HttpServletResponse): ApiTestUser? {
    val cookie = request.cookies?.firstOrNull { it.name == COOKIE_NAME } ?: return null
    val value = try {
      String(Base64.getUrlDecoder().decode(cookie.value))
    } catch (e: IllegalArgumentException) {
      ""
    }
    // Parsing from the right lets a username contain colons: "a:b:99:d" gives expiry 99 and
    // username "a:b". Undecodable text becomes "", which gives expiry 0 and so no lookup.
    val rest = value.substringBeforeLast(':')
    val expiry = rest.substringAfterLast(':').toLongOrNull() ?: 0
    val user = if (expiry > System.currentTimeMillis())
      apiTestUserRepository.findByUsername(rest.substringBeforeLast(':')) else null
    // Because the stored password is part of the digest, changing the password voids every cookie
    // issued before.
    if (user != null && MessageDigest.isEqual(digest(user.username, expiry, user.password).toByteArray(),
        value.substringAfterLast(':').toByteArray())) {
      return user
    }
    response.addCookie(cookie(request, "", 0))
    return null
  }

  private fun digest(username: String, expiry: Long, password: String) =
    Sha1DigestUtil.shaHex("$username:$expiry:$password:$key".toByteArray())

  private fun cookie(request: HttpServletRequest, value: String, maxAge: Int) = Cookie(COOKIE_NAME, value).apply {
    path = request.contextPath.ifEmpty { "/" }
    isHttpOnly = true
    this.maxAge = maxAge
  }

  companion object {
    const val COOKIE_NAME = "API_TEST_REMEMBER_ME"
    const val MAX_AGE = 14 * 24 * 3600
  }
}
