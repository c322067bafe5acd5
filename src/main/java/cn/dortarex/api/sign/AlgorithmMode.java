/*
 * Names three algorithm modes: SIMPLE, USER_AGENT and CLIENT.
 */
package cn.dortarex.api.sign;

/**
 * 类型 AlgorithmMode.
 */
public enum AlgorithmMode {
    SIMPLE,
    USER_AGENT,
    CLIENT
}
