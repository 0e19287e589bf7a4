/*
 * Captures the generic type List of DataCollectorDatum subtypes so Jackson can deserialize JSON
 * arrays into it despite type erasure.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.entities.DataCollectorDatum
import com.fasterxml.jackson.core.type.TypeReference

class SystemStatusControllerReportAggregatedCollectorsTypeReference : TypeReference<java.util.List<out DataCollectorDatum>>() {
}
