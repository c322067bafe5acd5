/*
 * Example GET endpoints under /api/order: a query that returns id and status as a map, and a ping
 * that @NoApiSign exempts from signing.
 */
package com.example.api;

import java.util.Map;

import cn.dortarex.api.sign.NoApiSign;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Matched by api.sign.handler-type-prefix: every request is signed.
 */
@RestController
@RequestMapping(value = "/api/order", name = "订单")
public class OrderController {

    @RequestMapping(value = "/query", method = RequestMethod.GET, name = "查询订单")
    public Map<String, String> query(String id, String status) {
        // Map.of rejects null values, so String.valueOf turns a missing parameter into the text
        // "null" instead of a NullPointerException.
        return Map.of("id", String.valueOf(id), "status", String.valueOf(status));
    }

    @NoApiSign
    @RequestMapping(value = "/ping", method = RequestMethod.GET, name = "心跳")
    public String ping(String echo) {
        return "pong " + echo;
    }
}
