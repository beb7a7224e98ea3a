/*
 * Immutable result that holds node warnings grouped under each service key, alongside a separate
 * list of warning summaries.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNodeWarning
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceWarning

data class ServiceWarningAnalysis(
    val warningsByServiceKey: Map<String, List<ServiceNodeWarning>>,
    val warningSummaries: List<ServiceWarning>
)
