package ai.torrovo.pulsar.common.urls

import java.time.Instant

/**
 * Something that carries a url to fetch, together with the load arguments that go with it.
 */
interface UrlAware {
    val url: String
    /** Load arguments, e.g. "-label seed -deadline 2030-01-01T00:00:00Z". */
    var args: String?
    val referrer: String?
    /** The priority in the fetch queues: a smaller value is fetched earlier, see Priority13. */
    var priority: Int
    /** The value of the `-label` argument, or "" if there is none. */
    val label: String
    /** The value of the `-deadline` argument; a url is dead and never fetched after its deadline. */
    val deadline: Instant
}

/**
 * A url that can be sorted; urls are compared by their url string.
 */
interface ComparableUrlAware : UrlAware, Comparable<UrlAware>
