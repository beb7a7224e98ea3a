/*
 * Turns one stored BCC build's raw CTRF JSON into per-specification summary rows and records
 * whether processing succeeded. processBuild parses the report and makes one BccBuildSpecification
 * per execution detail, counting that detail's tests by matching suite names. It saves those rows
 * and marks the build completed, while any exception marks the build failed with the exception
 * message. The build entity is saved on both paths. Each save runs in its own transaction, so a
 * failed row save cannot roll back the failed status.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.BccBuild
import io.ralraro.insights.backend.internal.models.domain.BccBuildSpecification
import io.ralraro.insights.backend.internal.models.domain.ProcessingStatus
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.ctrf.model.CtrfTestState
import io.ralraro.reporter.utils.cleanUpGitRepoUrl
import jakarta.transaction.Transactional
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.BccBuildProcessor")
class BccBuildProcessor(
    private val bccBuildRepository: BccBuildRepository,
    private val bccBuildSpecificationRepository: BccBuildSpecificationRepository,
    private val objectMapper: ObjectMapper,
) {
    private val log: Logger = LoggerFactory.getLogger(this::class.java)

    @Transactional(Transactional.TxType.NOT_SUPPORTED)
    fun processBuild(build: BccBuild) {
        val started = System.currentTimeMillis()
        // A completed build returns here without saving anything, either rows or the build itself.
        if (build.processingStatus == ProcessingStatus.COMPLETED) {
            log.info("Skipping bcc build id=${build.id} because it is already completed")
            return
        }

        try {
            val ctrf = objectMapper.readValue(build.ctrfReportData, CtrfReport::class.java)
            // When extra or executionDetails is missing, the list is empty, so the build is still
            // marked completed with zero rows.
            val specifications = ctrf.results.summary.extra?.executionDetails.orEmpty().map { detail ->
                val specKey = SpecificationKeyUtils.toSpecificationKey(detail.specification)
                // The detail's own repository wins, and the build's repoUrl is used only when it
                // is null; either is normalized the same way.
                val repoUrl = cleanUpGitRepoUrl(detail.repository ?: build.repoUrl)
                val testCases = ctrf.results.tests.filter { test -> test.suite == specKey }
                val breakingChanges = testCases.count { testCase -> testCase.status == CtrfTestState.FAILED }
                // Tests belong to this specification when their suite equals specKey, and only
                // FAILED tests count as breaking changes. specId is derived from
                // "repoUrl/specKey".
                BccBuildSpecification(
                    orgId = build.orgId,
                    specId = ServiceKeyBuilder.buildKey("$repoUrl/$specKey"),
                    specRepoUrl = repoUrl,
                    specPath = specKey,
                    specType = detail.specType.lowercase(),
                    branchName = build.branchName,
                    buildTs = build.buildTs,
                    reportStatus = computeBuildStatus(breakingChanges, testCases.size),
                    ctrfTestsRun = testCases.size,
                    breakingChanges = breakingChanges,
                    bccBuild = build
                )
            }
            bccBuildSpecificationRepository.saveAll(specifications)
            build.markCompleted()
            log.info("Processed bcc build id=${build.id} in ${System.currentTimeMillis() - started}ms")
        } catch (exception: Exception) {
            // The message may be null. The status change is persisted by the save below, not here.
            build.markFailed(exception.message)
            log.error("Failed to process bcc build id=${build.id} in ${System.currentTimeMillis() - started}ms: ${exception.message}")
        }

        // Runs after both success and failure, so the completed or failed status is stored either
        // way.
        bccBuildRepository.save(build)
    }

    /**
     * Examples: 0 failed of 5 gives "success", 5 of 5 gives "failed", and 2 of 5 gives "partial".
     * With no tests, 0 failed matches the first branch and gives "success".
     */
    private fun computeBuildStatus(failedTestCount: Int, totalTestCount: Int): String {
        return when {
            failedTestCount == 0 -> "success"
            failedTestCount == totalTestCount -> "failed"
            else -> "partial"
        }
    }
}
