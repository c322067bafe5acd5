/*
 * Looks up test users by name, returning null when none matches.
 */
package cn.dortarex.api.test;

/**
 * ApiTest用户服务.
 */
public interface ApiTestUserRepository {

    ApiTestUser findByUsername(String username);
}
