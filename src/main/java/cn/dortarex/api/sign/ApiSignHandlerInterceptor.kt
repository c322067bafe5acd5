/*
 * Checks the signature of requests before matched controller methods run. It skips requests with
 * no parameters when the algorithm is simple. It also skips error controllers, classes outside the
 * prefix patterns, and any method or class marked NoApiSign. A failed check is turned into an
 * error response taken from the exception's ResponseStatus, and the request stops there.
 */
package cn.dortarex.api.sign

import org.springframework.boot.web.servlet.error.ErrorController
import org.springframework.context.MessageSource
import org.springframework.context.MessageSourceAware
import org.springframework.context.i18n.LocaleContextHolder
import org.springframework.core.Ordered
import org.springframework.core.annotation.AnnotatedElementUtils
import org.springframework.util.StringUtils
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.method.HandlerMethod
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class ApiSignHandlerInterceptor(
    private var apiSignAlgorithm: ApiSignAlgorithm,
    private val handlerTypePrefix: Array<String>) : HandlerInterceptorAdapter(), MessageSourceAware, Ordered {

  private var messageSource: MessageSource? = null

  override fun setMessageSource(messageSource: MessageSource?) {
    this.messageSource = messageSource
  }

  override fun getOrder() = Ordered.HIGHEST_PRECEDENCE + 20

  override fun preHandle(request: HttpServletRequest, response: HttpServletResponse, handler: Any): Boolean {
    // With no parameters and a simple algorithm there is nothing to verify, so the request passes
    // without a check.
    if (request.parameterMap.isEmpty() && apiSignAlgorithm.isSimple()) {
      return true
    }

    when {
      // Error controllers are excluded so that error dispatches are not checked again.
      handler is HandlerMethod && handler.bean !is ErrorController -> {
        if (handlerTypePrefix.any {
              // package prefix pattern: '.' is literal, '*' matches one or more characters
              val regex = "^${it.replace(".", "\\.").replace("*", ".+")}.*$"
              // The prefix "com.*.api" becomes ^com\..+\.api.*$, which matches
              // "com.acme.api.UserController".
              handler.beanType.name.matches(Regex(regex))
            } &&
            !handler.hasMethodAnnotation(NoApiSign::class.java) &&
            !handler.beanType.isAnnotationPresent(NoApiSign::class.java)
        ) {
          try {
            apiSignAlgorithm.checkSign(request)
          } catch (ex: IllegalSignException) {
            // For IllegalSignException this yields 406 with reason ILLEGAL_SIGN. If no annotation
            // is found, nothing is written, but the request is still stopped.
            AnnotatedElementUtils.findMergedAnnotation(ex.javaClass, ResponseStatus::class.java)?.let {
              val statusCode = it.code.value()
              val reason = it.reason
              if (!StringUtils.hasLength(reason)) {
                response.sendError(statusCode)
              } else {
                // The reason serves as a message code and as its own default, so without a
                // translation the raw code is sent.
                messageSource?.let { ms ->
                  response.sendError(statusCode, ms.getMessage(reason, null, reason, LocaleContextHolder.getLocale()))
                } ?: response.sendError(statusCode, reason)
              }
            }
            return false
          }
        }
      }
    }

    return true
  }
}
