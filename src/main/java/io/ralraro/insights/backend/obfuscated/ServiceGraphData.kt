/*
 * Pairs the service graph's nodes with its warning summaries so that both are returned together as
 * one value.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNode
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceWarning

data class ServiceGraphData(
    val services: List<ServiceNode>,
    val warningSummaries: List<ServiceWarning>
)
