/*
 * Spring service that loads a page through the session and returns its HTML.
 */
package ai.torrovo.scent.rest.api.service

import ai.torrovo.scent.skeleton.ScentSession
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class HelloService {

    /**
     * lateinit: any read of session before Spring injects it throws
     * UninitializedPropertyAccessException.
     */
    @Autowired
    lateinit var session: ScentSession

    val hello = "Hello service!"
    
    fun load(url: String): String {
        println("loading $url")
        return session.loadDocument(url).html
    }
}
