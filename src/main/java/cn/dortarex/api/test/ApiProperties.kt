package cn.dortarex.api.test

import org.springframework.boot.context.properties.ConfigurationProperties
import java.util.UUID

/**
 * Api测试配置
 */
@ConfigurationProperties("api.test")
class ApiProperties {

  /**
   * Paths the console is served under.
   */
  var paths: Array<String> = arrayOf("_t")

  var username: String = ""

  /**
   * Random until set, so no one can log in before then.
   */
  var password: String = UUID.randomUUID().toString()

  var rememberMeKey: String = UUID.randomUUID().toString()

  /**
   * Whether the first path is opened in a browser at start.
   */
  var isOpenBrowse: Boolean = false
}
