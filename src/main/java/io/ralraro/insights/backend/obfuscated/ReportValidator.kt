/*
 * Checks a build report before use and throws InvalidRequestException at the first problem.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport

/** Refuses a build report that misses its identity fields or carries no report section. */
object ReportValidator {
    fun validate(report: CtrfBuildReport) {
        // Only the first blank field in this order is named, and whitespace-only values count as
        // blank.
        listOf("orgId" to report.orgId, "repoId" to report.repoId, "repo" to report.repo, "repoUrl" to report.repoUrl, "branchName" to report.branchName)
            .firstOrNull { it.second.isBlank() }
            ?.let { throw InvalidRequestException("Build report is missing ${it.first}") }
        // Any one of the three sections is enough.
        if (report.ralraroCentralRepoReport == null && report.ralraroCoverage == null && report.ralraroStubUsage == null) {
            throw InvalidRequestException("Build report has no central repo, coverage or stub usage section")
        }
    }
}
