/*
 * Takes up to batchSize pending build ids and handles each build on its own. For each build it
 * loads the usage aggregates, turns them into usage dumps, saves the dumps and marks the build
 * completed. If a build fails, it is logged and marked failed, and the loop moves on to the next
 * build.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgUsageDump
import io.ralraro.license.core.RalraroFeature
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

/**
 * Turns completed legacy service builds into usage: per protocol, the covered tests become TEST
 * usage and the stubbed calls MOCK usage, as usage dumps the usage job then migrates.
 */
@Service
class LegacyBuildUsageBackfiller(
    private val backfillRepository: LegacyServiceBuildUsageBackfillRepository,
    private val usageDumpRepository: OrgUsageDumpRepository,
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * batchSize limits how many builds one call processes.
     */
    fun backfill(batchSize: Int) {
        backfillRepository.findPendingBuildIds(batchSize).forEach { buildId ->
            try {
                // Each aggregate yields at most two dumps, and zero counts are skipped. For
                // example, coveredTestCount 4 with mockCount 0 gives one "test" dump with count 4.
                // The secret cipher id is derived from the build id, protocol and feature, so the
                // same inputs always produce the same id.
                val dumps = backfillRepository.loadUsageAggregates(buildId).flatMap { aggregate ->
                    listOf(RalraroFeature.TEST to aggregate.coveredTestCount, RalraroFeature.MOCK to aggregate.mockCount)
                        .filter { it.second > 0 }
                        .map { (feature, count) ->
                            OrgUsageDump(
                                orgId = aggregate.orgId, name = feature.name.lowercase(), productName = null, eventTs = aggregate.buildTs,
                                machineIpAddress = aggregate.sourceIp, licenseId = aggregate.licenseId,
                                secretCipherId = LegacyServiceBuildUsageBackfillRepository.deterministicUuid(buildId, aggregate.protocol, feature.name),
                                ralraroProtocol = aggregate.protocol, labelsHash = backfillRepository.emptyLabelsHash(), count = count,
                            )
                        }
                }
                // The dumps are saved before the build is marked, so a failed save leaves the
                // build not completed.
                usageDumpRepository.saveAll(dumps)
                backfillRepository.markBackfillCompleted(buildId)
            } catch (e: Exception) {
                logger.error("Legacy usage backfill failed for service build {}", buildId, e)
                // e.message may be null, and it is passed on as it is.
                backfillRepository.markBackfillFailed(buildId, e.message)
            }
        }
    }
}
