/*
 * Provides simple diagnostic endpoints under api/hello. Some return fixed greetings, the server
 * time or the JVM working directory. Others echo the body or a path segment, report the caller's
 * address through Requests, or list the bound parameters. Only the service and load endpoints call
 * HelloService.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.rest.api.common.Requests
import ai.torrovo.scent.rest.api.serialize.Hello
import ai.torrovo.scent.rest.api.service.HelloService
import jakarta.servlet.http.HttpServletRequest
import java.util.Date
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * Common API
 * */
@RestController
@CrossOrigin
@RequestMapping("api/hello")
class HelloController {

    private val log = LoggerFactory.getLogger(HelloController::class.java)

    @Autowired
    lateinit var helloService: HelloService

    @GetMapping
    fun hello(): String {
        return "Hello!"
    }

    @GetMapping("echo/{content}")
    fun echoGet(@PathVariable content: String): String {
        // The content is logged between markers so that leading or trailing whitespace stays
        // visible.
        log.info("Echo: >>>\n$content\n<<<")
        return content
    }

    @PostMapping("echo")
    fun echo(@RequestBody requestBody: String): String {
        log.info("Echo: >>>\n$requestBody\n<<<")
        return requestBody
    }

    @GetMapping("string")
    fun helloString(): String {
        return "Hello string!"
    }

    @GetMapping("pwd2")
    fun pwd(): String? {
        // Returns the working directory of the server's JVM process, not anything from the
        // request.
        return System.getProperty("user.dir")
    }

    @GetMapping("whoami")
    fun whoami(request: HttpServletRequest): String? {
        // Reports the address resolved by Requests.getRemoteIP for the calling request.
        return Requests.getRemoteIP(request)
    }

    @GetMapping("service")
    fun helloService(): String {
        return helloService.hello
    }

    @GetMapping("data")
    fun helloData(): Hello {
        return Hello("Hello data!")
    }

    @GetMapping("path")
    fun getPath(request: HttpServletRequest): String {
        return request.servletPath
    }

    @GetMapping("date")
    fun getDate(): Date {
        return Date()
    }

    @GetMapping("timestamp")
    fun getTimestamp(): Long {
        return System.currentTimeMillis()
    }

    @PostMapping("swallow")
    fun swallow(@RequestBody requestBody: String): String {
        // The body is read and discarded, and the reply is always the same text.
        return "delicious"
    }

    @PostMapping("test/post")
    fun testPost(@RequestParam allParams: Map<String, String>): String {
        return "Parameters are " + allParams.entries
    }

    @GetMapping("load1")
    fun load1(@RequestParam("u") targetUrl: String): String {
        return helloService.load(targetUrl)
    }

    @PostMapping("load2")
    fun load2(@RequestParam targetUrl: String): String {
        return helloService.load(targetUrl)
    }
}
