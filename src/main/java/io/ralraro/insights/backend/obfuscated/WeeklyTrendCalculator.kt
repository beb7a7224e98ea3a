/*
 * Turns per-week service snapshots into weekly counts measured against the operations each
 * central-repository spec provides. The constructor deduplicates provided operations once, and
 * buildTrend runs score for each week. It then splits each week's counts into the test coverage,
 * stub usage and consumer/provider series. score pools every snapshot of a week, so an operation
 * reported by several services counts once.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.dtos.response.stats.WeeklyConsumerAndProviderStat
import io.ralraro.insights.backend.internal.models.dtos.response.stats.WeeklyStubUsageStat
import io.ralraro.insights.backend.internal.models.dtos.response.stats.WeeklyTestCoverageStat
import io.ralraro.insights.backend.internal.models.dtos.response.stats.WeeklyTrend
import io.ralraro.insights.backend.internal.models.dtos.service.ServiceSnapshot

class WeeklyTrendCalculator(
    private val snapshotsByWeek: Map<Int, List<ServiceSnapshot>>,
    providedSpecOperations: Map<String, Set<CentralRepoSpecificationOperation>>,
) {
    /**
     * Built once and reused for every week; operations sharing an operationKey within a spec are
     * dropped, so each provided operation is counted at most once.
     */
    private val providedOperations: Map<String, List<CentralRepoSpecificationOperation>> = providedSpecOperations
        .mapValues { it.value.distinctBy { op -> op.operationKey } }

    fun buildTrend(): WeeklyTrend {
        // mapValues keeps the input map's iteration order, so all three series list weeks in the
        // same order and line up index by index.
        val statsByWeek = snapshotsByWeek.mapValues { (_, snapshots) -> score(snapshots) }
        // totalCount adds the three exclusive categories, so it covers provided operations that
        // were tested or used as a stub, and leaves out ones only stubbed with zero count or not
        // reported at all.
        return WeeklyTrend(
            testCoverage = statsByWeek.map { (week, stats) ->
                WeeklyTestCoverageStat(
                    weekOfYear = week,
                    testedOperationsCount = stats.testedOperationsCount
                )
            },
            stubUsage = statsByWeek.map { (week, stats) ->
                WeeklyStubUsageStat(
                    weekOfYear = week,
                    zeroCountStubbedOperationsCount = stats.zeroCountStubbedOperationsCount,
                    usedStubbedOperationsCount = stats.usedStubbedOperationsCount
                )
            },
            consumerAndProvider = statsByWeek.map { (week, stats) ->
                WeeklyConsumerAndProviderStat(
                    weekOfYear = week,
                    providerAndConsumerCount = stats.providerConsumerOperationsCount,
                    consumerOnlyCount = stats.consumerOnlyOperationsCount,
                    providerOnlyCount = stats.providerOnlyOperationsCount,
                    totalCount = stats.providerConsumerOperationsCount + stats.consumerOnlyOperationsCount + stats.providerOnlyOperationsCount
                )
            }
        )
    }

    private fun List<ServiceSpecificationOperation>.uniqueByOperationKey(): List<ServiceSpecificationOperation> =
        distinctBy { it.operationKey }

    private fun score(serviceSnapshots: List<ServiceSnapshot>): WeeklyCentralRepoOperationCounts {
        // Operations from all services are deduplicated by operation key before grouping, so when
        // two entries share a key only the first is kept, whatever spec it carries; grouping by
        // spec id lets each spec check only its own operations.
        val testedBySpec = serviceSnapshots.flatMap { it.testedOperations }
            .uniqueByOperationKey()
            .groupBy { it.specification.specId }
        val zeroBySpec = serviceSnapshots.flatMap { it.zeroCountStubbedOperations }
            .uniqueByOperationKey()
            .groupBy { it.specification.specId }
        val usedBySpec = serviceSnapshots.flatMap { it.usedStubbedOperations }
            .uniqueByOperationKey()
            .groupBy { it.specification.specId }

        var testedOperationsCount = 0
        var providerAndConsumerCount = 0
        var consumerOnlyCount = 0
        var providerOnlyCount = 0
        var zeroCountStubbedOperationsCount = 0
        var usedStubbedOperationsCount = 0

        // Only spec ids present in the provided map are visited; reported operations under any
        // other spec id are never counted.
        providedOperations.forEach { (specId, providedOperations) ->
            val testedOps = testedBySpec[specId].orEmpty()
            val zeroStubbedOps = zeroBySpec[specId].orEmpty()
            val usedStubbedOps = usedBySpec[specId].orEmpty()

            providedOperations.forEach { providedOperation ->
                val tested = testedOps.any { it.providesCentralRepoOperation(providedOperation) }
                val zeroStubbed = zeroStubbedOps.any { it.stubMatchCentralRepoOperation(providedOperation) }
                val usedStubbed = usedStubbedOps.any { it.stubMatchCentralRepoOperation(providedOperation) }
                if (tested) testedOperationsCount++
                if (zeroStubbed) zeroCountStubbedOperationsCount++
                if (usedStubbed) usedStubbedOperationsCount++

                if (tested && usedStubbed) {
                    providerAndConsumerCount++
                    return@forEach
                }
                if (tested) {
                    providerOnlyCount++
                    return@forEach
                }
                if (usedStubbed) consumerOnlyCount++
            }
        }
        return WeeklyCentralRepoOperationCounts(
            testedOperationsCount = testedOperationsCount,
            zeroCountStubbedOperationsCount = zeroCountStubbedOperationsCount,
            usedStubbedOperationsCount = usedStubbedOperationsCount,
            providerConsumerOperationsCount = providerAndConsumerCount,
            providerOnlyOperationsCount = providerOnlyCount,
            consumerOnlyOperationsCount = consumerOnlyCount,
        )
    }
}
