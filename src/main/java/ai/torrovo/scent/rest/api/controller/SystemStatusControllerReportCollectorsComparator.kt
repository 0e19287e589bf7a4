/*
 * Orders PriorityDataCollector instances by ascending priority via compareValues; equal priorities
 * compare as 0, so the sort algorithm decides their relative order.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.pulsar.common.collect.collector.PriorityDataCollector

class SystemStatusControllerReportCollectorsComparator : kotlin.Comparator<PriorityDataCollector> {
        override fun compare(a: PriorityDataCollector, b: PriorityDataCollector): Int {
            return compareValues(a.priority, b.priority)
        }
    }
