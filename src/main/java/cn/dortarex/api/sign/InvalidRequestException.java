/*
 * Unchecked exception whose ResponseStatus makes Spring MVC answer HTTP 400 when it escapes a
 * handler; the no-argument form carries the message invalid_request.
 */
package cn.dortarex.api.sign;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class InvalidRequestException extends RuntimeException {

    private static final long serialVersionUID = 3853742349210014072L;

    public InvalidRequestException() {
        super("invalid_request");
    }

    public InvalidRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
