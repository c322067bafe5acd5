/*
 * Sets up request signing in a web application, but only when a client secret and a handler type
 * prefix are both configured. It binds ApiSignProperties and supplies a default signing algorithm.
 * It also registers an aspect bean and adds the interceptor that checks signatures, passing it the
 * shared algorithm, the prefixes and the message source.
 */
package cn.dortarex.api.sign

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.MessageSource
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Condition
import org.springframework.context.annotation.ConditionContext
import org.springframework.context.annotation.Conditional
import org.springframework.context.annotation.Configuration
import org.springframework.core.type.AnnotatedTypeMetadata
import org.springframework.util.StringUtils
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
@ConditionalOnWebApplication
@Conditional(ApiSignConfiguration.ApiSignCondition::class)
@EnableConfigurationProperties(ApiSignProperties::class)
class ApiSignConfiguration : WebMvcConfigurer {

  @Autowired
  lateinit var properties: ApiSignProperties

  @Autowired
  lateinit var apiSignAlgorithm: ApiSignAlgorithm

  @Autowired
  lateinit var messageSource: MessageSource

  @Bean
  @ConditionalOnMissingBean(ApiSignAlgorithm::class)
  fun apiSignAlgorithm(): ApiSignAlgorithm = DefaultClientApiSignAlgorithm(properties)

  @Bean
  fun apiSignAspect() = ApiSignAspect()

  override fun addInterceptors(registry: InterceptorRegistry) {
    // The interceptor is created here rather than as a bean, so the message source is set by hand
    // instead of through the aware callback.
    registry.addInterceptor(ApiSignHandlerInterceptor(apiSignAlgorithm, properties.handlerTypePrefix)
        .also { it.setMessageSource(messageSource) })
  }

  class ApiSignCondition : Condition {
    override fun matches(context: ConditionContext, metadata: AnnotatedTypeMetadata): Boolean {
      // Either property spelling counts, and blank values fail. For example, a secret with no
      // prefix skips the whole configuration.
      return (StringUtils.hasText(context.environment.getProperty("api.sign.client-secret"))
          || StringUtils.hasText(context.environment.getProperty("api.sign.clientSecret")))
          && (StringUtils.hasText(context.environment.getProperty("api.sign.handler-type-prefix"))
          || StringUtils.hasText(context.environment.getProperty("api.sign.handlerTypePrefix")))
    }
  }
}
