// Stand-in for the reporter library's CTRF model (io.ralraro.reporter.ctrf.model), which is not served:
// only the fields this project reads; unknown JSON fields are ignored.
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class CtrfReport(val results: CtrfResults)

@JsonIgnoreProperties(ignoreUnknown = true)
data class CtrfResults(val summary: CtrfSummary, val tests: List<CtrfTest> = emptyList())

@JsonIgnoreProperties(ignoreUnknown = true)
data class CtrfSummary(val tests: Int = 0, val passed: Int = 0, val failed: Int = 0, val extra: CtrfSummaryExtra? = null)

@JsonIgnoreProperties(ignoreUnknown = true)
data class CtrfSummaryExtra(val executionDetails: List<CtrfExecutionDetail>? = null)

@JsonIgnoreProperties(ignoreUnknown = true)
data class CtrfExecutionDetail(val specification: String, val repository: String? = null, val specType: String = "")

@JsonIgnoreProperties(ignoreUnknown = true)
data class CtrfTest(val name: String, val status: CtrfTestState, val suite: String? = null)

enum class CtrfTestState {
    @JsonProperty("passed") PASSED,
    @JsonProperty("failed") FAILED,
    @JsonProperty("skipped") SKIPPED,
    @JsonProperty("pending") PENDING,
    @JsonProperty("other") OTHER,
}
