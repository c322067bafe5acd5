/*
 * Marks a failed signature check, mapped to 406 with a reason code.
 */
package cn.dortarex.api.sign

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.NOT_ACCEPTABLE, reason = "ILLEGAL_SIGN")
class IllegalSignException : RuntimeException("ILLEGAL_SIGN")
