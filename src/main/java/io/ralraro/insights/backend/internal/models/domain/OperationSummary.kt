/*
 * Summarises one spec operation for an org on a given day, and derives coverage flags from its
 * provider and consumer lists.
 */
package io.ralraro.insights.backend.internal.models.domain

import java.time.LocalDate
import java.time.LocalDateTime

data class OperationSummary(
    val orgId: String,
    val date: LocalDate,
    val specId: String,
    val specRepoUrl: String,
    val specPath: String,
    val specType: String,
    val centralOperation: CentralRepoSpecificationOperation,
    val latestBuildTsConsidered: LocalDateTime?,
    val providers: List<OrgDailyStatsSpecSummaryServiceRef>,
    val consumers: List<OrgDailyStatsSpecSummaryServiceRef>,
) {
    val operationKey = centralOperation.operationKey
    val tested = providers.isNotEmpty()
    val mocked = consumers.isNotEmpty()
    /**
     * At most one of these three flags is true, and all are false when both lists are empty.
     */
    val providerOnly = tested && !mocked
    val consumerOnly = mocked && !tested
    val providerConsumer = tested && mocked
    /**
     * The match ignores case, so "OpenAPI" also keeps the response code, while other spec types
     * export null.
     */
    val exportResponseCode = if (specType.equals("openapi", true)) centralOperation.responseCode else null
}
