/*
 * Bundles an organization's service graph, warnings, coverage listing and version map, and every
 * list defaults to empty.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.contracts

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNode
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceWarning
import io.ralraro.insights.backend.internal.models.dtos.response.servicelisting.ServiceListing

/** The org's service graph, its warnings and spec coverage listing, with the protocol names. */
data class ContractsOverviewResponse(
    val services: List<ServiceNode> = emptyList(),
    val versions: Map<String, String> = emptyMap(),
    val warnings: List<ServiceWarning> = emptyList(),
    val testCoverage: List<ServiceListing> = emptyList(),
) {
    companion object {
        /**
         * Fills only the versions, leaving every list empty.
         */
        fun empty(versions: Map<String, String>) = ContractsOverviewResponse(versions = versions)
    }
}
