package cn.dortarex.api.test

/**
 * ApiTest 用户
 *
 */
interface ApiTestUser {

  /**
   * 用户名
   */
  val username: String

  /**
   * 密码
   */
  val password: String
}
