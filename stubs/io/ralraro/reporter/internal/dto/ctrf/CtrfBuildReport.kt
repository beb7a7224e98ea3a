// Stand-in for the reporter library's build-report DTOs (io.ralraro.reporter.internal.dto.ctrf), which
// are not served: only the fields this project reads. Report sections stay raw JSON.
package io.ralraro.reporter.internal.dto.ctrf

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.reporter.ctrf.model.CtrfReport
import java.time.Instant

@JsonIgnoreProperties(ignoreUnknown = true)
data class CtrfBuildReport(
    val orgId: String,
    val repoId: String,
    val repo: String,
    val repoUrl: String,
    val branchName: String,
    val projectDir: String? = null,
    val ralraroConfigPath: String? = null,
    val ralraroCentralRepoReport: JsonNode? = null,
    val ralraroCoverage: JsonNode? = null,
    val ralraroStubUsage: JsonNode? = null,
    val ralraroConfig: JsonNode? = null,
    val metadata: JsonNode? = null,
    val publisher: JsonNode? = null,
    val createdAt: Instant = Instant.now(),
)

@JsonIgnoreProperties(ignoreUnknown = true)
data class CtrfBccBuildReport(
    val orgId: String,
    val repoId: String,
    val repo: String,
    val repoUrl: String,
    val branchName: String,
    val ralraroBccReport: CtrfReport,
    val metadata: JsonNode? = null,
    val publisher: JsonNode? = null,
    val createdAt: Instant = Instant.now(),
)
