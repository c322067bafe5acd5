package cn.dortarex.api.test

/**
 * Api测试用户查询
 *
 */
interface ApiTestUserRepository {

  /**
   * 根据用户名查询用户
   *
   * @param username 用户名
   * @return ApiTestUser
   */
  fun findByUsername(username: String): ApiTestUser?
}
