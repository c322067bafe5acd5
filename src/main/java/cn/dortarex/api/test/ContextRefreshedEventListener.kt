/*
 * On each context refresh, builds a base URL from the local IPv4 address, server port and servlet
 * context path, and logs one URL per configured API path. If browsing is enabled, it opens the
 * first path through Desktop or, when that is unsupported, through a platform shell command. Any
 * exception is swallowed, so startup is never interrupted.
 */
package cn.dortarex.api.test

import cn.dortarex.lang.util.IPAddressUtil
import java.awt.Desktop
import java.net.URI
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.web.ServerProperties
import org.springframework.context.ApplicationListener
import org.springframework.context.event.ContextRefreshedEvent

/**
 * 打开浏览器浏览接口
 */
class ContextRefreshedEventListener(
        private val serverProperties: ServerProperties,
        private val apiProperties: ApiProperties
) : ApplicationListener<ContextRefreshedEvent> {

    private val log = LoggerFactory.getLogger(ContextRefreshedEventListener::class.java)

    override fun onApplicationEvent(event: ContextRefreshedEvent) {
        try {
            var path = "http://${IPAddressUtil.getInet4Address()}:${serverProperties.port ?: "8080"}" +
                    (serverProperties.servlet.contextPath ?: "")
            apiProperties.paths.forEach {
                log.info("open $it: $path/$it")
            }
            if (apiProperties.isOpenBrowse) {
                // An empty paths list throws here; the catch below absorbs it and nothing opens.
                path = "$path/${apiProperties.paths[0]}"
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(URI(path))
                } else {
                    val runtime = Runtime.getRuntime()
                    when {
                        // Any os.name starting with "Windows" matches; every other system is
                        // handed to xdg-open.
                        System.getProperties().getProperty("os.name").toLowerCase().startsWith("win") ->
                            runtime.exec("rundll32 url.dll,FileProtocolHandler $path")
                        else ->
                            /* linux */
                            runtime.exec("xdg-open $path")
                    }
                }
            }
        } catch (ignore: Exception) {
        }
    }

}
