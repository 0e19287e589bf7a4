/*
 * Orders DataCollectorDatum values by ascending priority using compareValues, which sorts a null
 * priority first.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.entities.DataCollectorDatum

class SystemStatusControllerBuildTaskCountersComparator : kotlin.Comparator<DataCollectorDatum> {
    override fun compare(a: DataCollectorDatum, b: DataCollectorDatum): Int {
        return compareValues(a.priority, b.priority)
    }

}
