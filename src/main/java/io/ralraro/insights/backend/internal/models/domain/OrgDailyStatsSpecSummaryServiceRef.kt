package io.ralraro.insights.backend.internal.models.domain

/** A service named in a daily spec summary: its service key and display name. */
data class OrgDailyStatsSpecSummaryServiceRef(
    val key: String = "",
    val name: String = "",
)

data class OrgDailyStatsSpecSummaryServices(
    val providers: List<OrgDailyStatsSpecSummaryServiceRef> = emptyList(),
    val consumers: List<OrgDailyStatsSpecSummaryServiceRef> = emptyList(),
)
