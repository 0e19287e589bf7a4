/*
 * Spring service that declares seed lookup, count, IP listing and sampling calls keyed by an auth
 * token or a time range; every method returns Unit.
 */
package ai.torrovo.scent.rest.api.service

import org.springframework.stereotype.Service
import java.time.Instant

@Service
class UserSeedService {
    fun find(authToken: String, id: String) {}
    fun count(authToken: String) {}
    fun countPending(authToken: String) {}
    fun countFinished(authToken: String) {}
    fun countFinished(authToken: String, startTime: Instant, endTime: Instant) {}
    fun listIps() {}
    fun sampleCreateTimes() {}
    fun sampleSeeds() {}
}
