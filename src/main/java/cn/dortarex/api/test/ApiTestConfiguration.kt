/*
 * Wires a test console into a Spring web app: a single-user repository built from configured
 * credentials, a remember-me service, static and redirect mappings for each configured path, a
 * session-checking filter, and a small REST controller under /_t. Logging in through the
 * controller stores the user in the session under the filter's shared key. On later requests the
 * filter admits anyone who carries that attribute. The filter's URL patterns are built from the
 * paths list, so they exist only after the MVC configurer's init has run.
 */
package cn.dortarex.api.test

import cn.dortarex.api.sign.ApiSignProperties
import cn.dortarex.lang.util.Sha1DigestUtil
import com.github.stuxuhai.jpinyin.PinyinHelper
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication
import org.springframework.boot.autoconfigure.web.ServerProperties
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.web.servlet.FilterRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.util.Assert
import org.springframework.util.DigestUtils
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import java.util.ArrayList
import java.util.Collections
import javax.annotation.PostConstruct
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Api测试配置
 */
@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(ApiProperties::class,
  ServerProperties::class)
open class ApiTestConfiguration {

  @Bean
  open fun contextRefreshedEventListener(serverProperties: ServerProperties, apiProperties: ApiProperties): ContextRefreshedEventListener {
    return ContextRefreshedEventListener(serverProperties, apiProperties)
  }

  @ConditionalOnMissingBean(ApiTestUserRepository::class)
  @Bean
  @ConditionalOnWebApplication
  open fun apiTestUserRepository(properties: ApiProperties): ApiTestUserRepository {
    // Used only when no other ApiTestUserRepository bean exists; it knows one user, the configured
    // username, and returns null for any other name.
    return object : ApiTestUserRepository {
      override fun findByUsername(username: String): ApiTestUser? {
        if (username != properties.username) {
          return null
        }
        // The expected password is the MD5 hex of the username plus the configured password, so a
        // client must send that hash; e.g. username admin with password 123456 requires md5Hex of
        // "admin123456", not "123456".
        return object : ApiTestUser {
          override val username: String
            get() = properties.username

          // 密码为请求用户名与配置密码拼接后的MD5
          override val password: String
            get() = DigestUtils.md5DigestAsHex((username + properties.password).toByteArray())
        }
      }
    }
  }

  @Bean
  open fun rememberMeService(apiTestUserRepository: ApiTestUserRepository, properties: ApiProperties): RememberMeService {
    // Receives the configured remember-me key and the same repository that the login endpoint
    // queries.
    return RememberMeService(properties.rememberMeKey, apiTestUserRepository)
  }

  @Configuration
  @ConditionalOnWebApplication
  protected open class ApiTestWebMvcConfigurer @Autowired constructor(private val properties: ApiProperties) : WebMvcConfigurer {
    /**
     * Assigned in init; reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var testPath: Array<String>
    private lateinit var apiPath: Array<String>

    override fun addResourceHandlers(registry: ResourceHandlerRegistry) {
      testPath.forEach {
        registry.addResourceHandler("/" + it + "/**")
          .addResourceLocations("classpath:/META-INF/_t/", "classpath:/doc/$it/")
          .setCachePeriod(600)
      }
      registry.addResourceHandler("/doc/**")
        .addResourceLocations("classpath:/doc/")
        .setCachePeriod(600)
    }

    override fun addViewControllers(registry: ViewControllerRegistry) {
      // Both /api and /api/ redirect to /api/index.html.
      testPath.map { "/$it" }.forEach {
        registry.addRedirectViewController(it, "$it/index.html")
        registry.addRedirectViewController("$it/", "$it/index.html")
      }
    }

    @PostConstruct
    open fun init() {
      testPath = properties.paths
      val apiPaths = ArrayList<String>()
      apiPaths.add("/_t/properties")
      apiPaths.add("/_t/pinyin")
      apiPaths.add("/doc/*")
      testPath.forEach {
        apiPaths.add("/$it/api.json")
        apiPaths.add("/$it/tree.json")
        apiPaths.add("/$it/md/*")
        apiPaths.add("/$it/html/*")
        apiPaths.add("/$it/field/*")
      }
      apiPath = apiPaths.toTypedArray()
    }

    /**
     * Registered only when api.test.dev is false or absent, so dev mode leaves every test URL
     * unguarded; apiPath must already be filled by init.
     */
    @Bean
    @ConditionalOnProperty(prefix = "api.test", name = ["dev"], havingValue = "false", matchIfMissing = true)
    open fun apiTestFilter(rememberMeService: RememberMeService): FilterRegistrationBean<ApiTestFilter> {
      val registrationBean = FilterRegistrationBean(ApiTestFilter(rememberMeService))
      registrationBean.addUrlPatterns(*apiPath)
      registrationBean.order = ApiTestFilter.DEFAULT_ORDER
      return registrationBean
    }
  }

  @ConditionalOnWebApplication
  @RestController
  @RequestMapping(value = ["/_t"], name = "测试")
  protected open class ApiTestController @Autowired constructor(private val rememberMeService: RememberMeService, private val apiTestUserRepository: ApiTestUserRepository, private val properties: ApiProperties) {
    /**
     * The same key the filter reads, copied once at construction.
     */
    private val defaultApiTestSigninUserKey = ApiTestFilter.DEFAULT_API_TEST_SIGNIN_USER_KEY
    private val log = LoggerFactory.getLogger(ApiTestController::class.java)
    /**
     * Optional; without an ApiSignProperties bean, the properties endpoint omits the signing
     * fields.
     */
    @Autowired(required = false)
    var apiSignProperties: ApiSignProperties? = null

    @RequestMapping(value = ["/login"], method = [RequestMethod.POST], name = "登录")
    fun login(username: String, password: String, @RequestParam(defaultValue = "false") remeberMe: Boolean?, request: HttpServletRequest, response: HttpServletResponse): Any {
      Assert.hasText(username, "请输入用户名")
      Assert.hasText(password, "请输入密码")
      val apiTestUser = apiTestUserRepository.findByUsername(username)
      // A plain string comparison with the repository's password, which for the default repository
      // is the MD5 value; an unknown user and a wrong password both get the same 422 response.
      if (apiTestUser == null || password != apiTestUser.password) {
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(Collections.singletonMap("message", "用户名或密码不正确"))
      }
      // ApiTestFilter checks this attribute first on later requests; request.session creates the
      // session if none exists.
      request.session.setAttribute(defaultApiTestSigninUserKey, apiTestUser)

      // The parameter defaults to false, so an absent value skips remember-me.
      if (remeberMe!!) {
        rememberMeService.onLoginSuccess(request, response, username, password)
      }

      return ResponseEntity.noContent().build<Any>()
    }

    @RequestMapping(value = ["/properties"], method = [RequestMethod.GET], name = "公共属性")
    fun properties(): Any {
      val map = hashMapOf<String, Any>()
      map["paths"] = properties.paths
      apiSignProperties?.let {
        map["clientSecret"] = it.clientSecret
        map["allowableClientTimeDifference"] = it.allowableClientTimeDifference
        map["verifyUserAgent"] = it.isVerifyUserAgent
        map["parameterName"] = it.parameterName
      }
      // The ETag is the quoted Sha1DigestUtil.shaHex of the map's toString, so it depends on
      // HashMap iteration order.
      return ResponseEntity.ok().header(HttpHeaders.ETAG, "\"" + Sha1DigestUtil.shaHex(map.toString().toByteArray()) + "\"").body(map)
    }

    @RequestMapping(value = ["/pinyin"], method = [RequestMethod.POST], name = "拼音")
    fun pinyin(word: Array<String>): Any {
      // An empty array makes Assert.notEmpty throw IllegalArgumentException.
      Assert.notEmpty(word, "word不能为空")
      val map = hashMapOf<String, String>()
      word.forEach {
        try {
          // A word whose conversion throws is logged and left out of the result, so one bad word
          // doesn't fail the request.
          map[it] = PinyinHelper.getShortPinyin(it)
        } catch (e: Exception) {
          log.error(e.message, e)
        }

      }
      return ResponseEntity.ok().header(HttpHeaders.ETAG, "\"" + Sha1DigestUtil.shaHex(map.toString().toByteArray()) + "\"").body(map)
    }

  }

}
