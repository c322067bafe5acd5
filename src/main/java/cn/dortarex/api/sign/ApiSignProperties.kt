package cn.dortarex.api.sign

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * 签名配置
 */
@ConfigurationProperties("api.sign")
class ApiSignProperties {

  var clientId: String? = null

  var clientSecret: String = ""

  /**
   * Handler class name prefixes whose requests must be signed; '*' matches one or more characters.
   */
  var handlerTypePrefix: Array<String> = arrayOf()

  /**
   * Whether AbstractApiSignAlgorithm.skip() may let a request through.
   */
  var isCanSkip: Boolean = false

  /**
   * Milliseconds a client timestamp may differ from now.
   */
  var allowableClientTimeDifference: Long = 5 * 60 * 1000L

  /**
   * Whether the User-Agent header is signed too.
   */
  var isVerifyUserAgent: Boolean = false

  /**
   * Name of the request parameter that carries the sign.
   */
  var parameterName: String = "sign"
}
