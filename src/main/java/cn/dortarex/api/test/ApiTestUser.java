/*
 * Defines the credentials pair that login compares and stores in the session.
 */
package cn.dortarex.api.test;

public interface ApiTestUser {
    String getUsername();
    String getPassword();
}
