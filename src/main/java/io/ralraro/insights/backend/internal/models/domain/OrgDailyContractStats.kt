/*
 * Rolls one org's per-spec daily coverage summaries up into org-wide totals, summing each count
 * field on its own.
 */
package io.ralraro.insights.backend.internal.models.domain

data class OrgDailyContractStats(
    val orgId: String,
    val totalOperationsCountInCentralRepo: Int,
    val testedOperationsCount: Int,
    val mockedOperationsCount: Int,
    val providerConsumerOperationsCount: Int,
    val providerOnlyOperationsCount: Int,
    val consumerOnlyOperationsCount: Int,
) {
    companion object {
        /**
         * Returns null rather than an all-zero record when there are no summaries, so callers can
         * tell missing data from zero coverage.
         */
        fun from(orgId: String, dailySpecCoverageSummaries: List<OrgDailyStatsSpecSummary>): OrgDailyContractStats? {
            if (dailySpecCoverageSummaries.isEmpty()) {
                return null
            }

            // Each total is a plain sum across specs; for example, totalOps 10 and 5 with
            // testedOps 4 and 3 give 15 total and 7 tested.
            val totalOperationsCount = dailySpecCoverageSummaries.sumOf { it.totalOps }
            val testedOperationsCount = dailySpecCoverageSummaries.sumOf { it.testedOps }
            val mockedOperationsCount = dailySpecCoverageSummaries.sumOf { it.mockedOps }
            // The provider/consumer split counts are summed as given; nothing here checks that
            // they add up to the total.
            val providerConsumerOperationsCount = dailySpecCoverageSummaries.sumOf { it.providerConsumerOps }
            val providerOnlyOperationsCount = dailySpecCoverageSummaries.sumOf { it.providerOnlyOps }
            val consumerOnlyOperationsCount = dailySpecCoverageSummaries.sumOf { it.consumerOnlyOps }

            // orgId comes from the caller, not from the summaries, and is not checked against
            // them.
            return OrgDailyContractStats(
                orgId = orgId,
                totalOperationsCountInCentralRepo = totalOperationsCount,
                testedOperationsCount = testedOperationsCount,
                mockedOperationsCount = mockedOperationsCount,
                providerConsumerOperationsCount = providerConsumerOperationsCount,
                providerOnlyOperationsCount = providerOnlyOperationsCount,
                consumerOnlyOperationsCount = consumerOnlyOperationsCount
            )
        }
    }
}
