/*
 * One example GET endpoint, /web/notice, that returns its title parameter as a single-entry map.
 */
package com.example.web;

import java.util.Map;

import cn.dortarex.api.sign.ApiSign;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Outside the prefix: only the @ApiSign method is signed.
 */
@RestController
public class NoticeController {

    @ApiSign
    @RequestMapping(value = "/web/notice", method = RequestMethod.GET, name = "通知")
    public Map<String, String> notice(String title) {
        // String.valueOf keeps an absent title from reaching Map.of as null, which Map.of would
        // reject with an exception.
        return Map.of("title", String.valueOf(title));
    }
}
