/*
 * Lists two sign modes, named after the request header and the request body.
 */
package cn.dortarex.api.sign;

/**
 * 类型 SignMode.
 */
public enum SignMode {
    REQUEST_HEADER,
    REQUEST_BODY
}
