package cn.dortarex.api.sign

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

/**
 * 无效请求异常
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
class InvalidRequestException : RuntimeException("invalid_request")
