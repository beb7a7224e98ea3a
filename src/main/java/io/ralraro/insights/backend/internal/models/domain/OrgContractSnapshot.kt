/*
 * Turns one org's daily snapshot of central-repo and service specification operations into
 * per-operation summaries, joined on specId. Each central operation gets the de-duplicated,
 * name-sorted services whose covered provider or used consumer operations match it. The snapshot's
 * date, orgId and latestBuildTsConsidered are copied unchanged into every summary.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import java.time.LocalDate
import java.time.LocalDateTime

data class OrgContractSnapshot(
    val orgId: String,
    val date: LocalDate,
    val centralOperations: List<CentralRepoSpecificationOperation>,
    val serviceOperations: List<ServiceSpecificationOperation>,
    val latestBuildTsConsidered: LocalDateTime?
) {
    /**
     * Only specs that have central operations yield summaries; service operations whose specId has
     * no central counterpart are dropped.
     */
    fun toOperationSummaries(): List<OperationSummary> {
        val serviceOperationsBySpecId = serviceOperations.groupBy { it.specification.specId }
        val centralOperationsBySpecId = centralOperations.groupBy { it.specification.specId }

        // The final sort by repoUrl then specId is stable, so operations within one spec keep
        // their central-list order.
        return centralOperationsBySpecId.values.flatMap { specCentralOperations ->
            val centralOperations = specCentralOperations.distinctBy { it.operationKey }
            // groupBy never yields an empty group, so first() cannot throw here.
            val specId = centralOperations.first().specification.specId
            // A spec with no service operations still yields summaries, with empty provider and
            // consumer lists.
            val serviceOperationsForSpecId = serviceOperationsBySpecId[specId].orEmpty()

            // Both lists are computed once per spec, outside the per-operation loop, and then
            // matched against each central operation.
            val coveredProviderOperations = serviceOperationsForSpecId.coveredProviderOperations()
            val usedConsumerOperations = serviceOperationsForSpecId.usedConsumerOperations()

            centralOperations.map { centralOperation ->
                val matchingCoveredProviders = coveredProviderOperations.matchingProvidersFor(centralOperation)
                val matchingUsedConsumers = usedConsumerOperations.matchingConsumersFor(centralOperation)

                OperationSummary(
                    orgId = orgId,
                    date = date,
                    specId = specId,
                    specRepoUrl = centralOperation.specification.centralRepo.repoUrl,
                    specPath = centralOperation.specification.specPath,
                    specType = centralOperation.specification.type,
                    centralOperation = centralOperation,
                    latestBuildTsConsidered = latestBuildTsConsidered,
                    providers = matchingCoveredProviders
                        .map { it.specification.service.toSummaryServiceRef() }
                        .distinct()
                        .sortedBy { it.name },
                    consumers = matchingUsedConsumers
                        .map { it.specification.service.toSummaryServiceRef() }
                        .distinct()
                        .sortedBy { it.name }
                )
            }
        }.sortedWith(compareBy<OperationSummary> { it.specRepoUrl }.thenBy { it.specId })
    }
}

/**
 * Produces one row per summary in input order, and reduces providers and consumers to their names
 * without removing duplicates.
 */
fun List<OperationSummary>.toOperationsExportRows(): List<OrgDailyStatsExportRow> =
    this.map {
    OrgDailyStatsExportRow(
        repositoryUrl = it.specRepoUrl,
        specPath = it.specPath,
        specType = it.specType,
        operationKey = it.operationKey,
        path = it.centralOperation.path,
        method = it.centralOperation.method,
        requestContentType = it.centralOperation.requestContentType,
        responseCode = it.exportResponseCode,
        responseContentType = it.centralOperation.responseContentType,
        asyncOperation = it.centralOperation.asyncOperation,
        asyncChannel = it.centralOperation.asyncChannel,
        asyncAction = it.centralOperation.asyncAction,
        graphQLOperationType = it.centralOperation.graphqlOperationType,
        graphQLOperationName = it.centralOperation.graphqlOperationName,
        grpcPackageName = it.centralOperation.grpcPackageName,
        grpcServiceName = it.centralOperation.grpcService,
        grpcRpcName = it.centralOperation.grpcRpc,
        teststubProviderServiceNames = it.providers.map { p -> p.name },
        teststubConsumerServiceNames = it.consumers.map { c -> c.name }
    )
}

/**
 * Groups keep first-seen order, and the result is re-sorted by specPath. For example, summaries
 * with specIds A, B, A, B, B give two summaries with totalOps 2 and 3. Empty input gives
 * an empty list.
 */
fun List<OperationSummary>.rollUpToSpecSummaries(materializedAt: LocalDateTime): List<OrgDailyStatsSpecSummary> =
    this.groupBy {
        it.specId
    }.values.map { operationSummaries ->
        val summary = operationSummaries.first()
        val totalOperationCount = operationSummaries.size
        // Each count is the number of operations in the group whose flag is true; distinct() on
        // services relies on equality of the service refs.
        OrgDailyStatsSpecSummary(
            orgId = summary.orgId,
            date = summary.date,
            specId = summary.specId,
            specRepoUrl = summary.specRepoUrl,
            specPath = summary.specPath,
            specType = summary.specType,

            totalOps = totalOperationCount,

            testedOps = operationSummaries.count { it.tested },
            mockedOps = operationSummaries.count { it.mocked },
            providerOnlyOps = operationSummaries.count { it.providerOnly },
            consumerOnlyOps = operationSummaries.count { it.consumerOnly },
            providerConsumerOps = operationSummaries.count { it.providerConsumer },

            providers = operationSummaries.flatMap { it.providers }
                .distinct()
                .sortedBy { it.name },

            consumers = operationSummaries.flatMap { it.consumers }
                .distinct()
                .sortedBy { it.name },

            providersOnly = operationSummaries
                .providersOnly(),

            consumersOnly = operationSummaries
                .consumersOnly(),

            bothProvidersAndConsumers = OrgDailyStatsSpecSummaryServices(
                providers = operationSummaries
                    .bothProviders(),
                consumers = operationSummaries
                    .bothConsumers()
            ),

            latestBuildTsConsidered = summary.latestBuildTsConsidered,

            materializedAt = materializedAt
        )
    }.sortedBy { it.specPath }

/**
 * Keeps covered provide-mode operations, then drops later duplicates of the same service key and
 * operation key pair.
 */
internal fun List<ServiceSpecificationOperation>.coveredProviderOperations(): List<ServiceSpecificationOperation> =
    this.filter {
        it.specification.mode == SpecMode.PROVIDE && it.isCovered()
    }.distinctBy {
        it.specification.service.serviceKey() to it.operationKey
    }

internal fun List<ServiceSpecificationOperation>.usedConsumerOperations(): List<ServiceSpecificationOperation> =
    this.filter {
        // Consume-mode operations must also have a count above zero, so covered but unused ones
        // are dropped.
        it.specification.mode == SpecMode.CONSUME && it.isCovered() && it.count > 0
    }.distinctBy {
        it.specification.service.serviceKey() to it.operationKey
    }

/**
 * Unlike the two functions above, this does no deduplication, so every match is returned in input
 * order.
 */
internal fun List<ServiceSpecificationOperation>.matchingProvidersFor(centralRepoOperation: CentralRepoSpecificationOperation) =
    this.filter {
        it.providesCentralRepoOperation(centralRepoOperation)
    }

internal fun List<ServiceSpecificationOperation>.matchingConsumersFor(centralRepoOperation: CentralRepoSpecificationOperation) =
    this.filter {
        it.stubMatchCentralRepoOperation(centralRepoOperation)
    }

/**
 * The name comes from displayName and is the value the rollup sorts service lists by.
 */
internal fun Service.toSummaryServiceRef(): OrgDailyStatsSpecSummaryServiceRef = OrgDailyStatsSpecSummaryServiceRef(
    key = this.serviceKey(),
    name = this.displayName()
)

/**
 * Only providerOnly operations contribute, so a service providing both a provider-only and a
 * providerConsumer operation appears in both lists.
 */
private fun List<OperationSummary>.providersOnly() = this.filter { it.providerOnly }
    .flatMap { it.providers }
    .distinct()
    .sortedBy { it.name }

private fun List<OperationSummary>.consumersOnly() = this.filter {
    it.consumerOnly
}.flatMap {
    it.consumers
}.distinct().sortedBy {
    it.name
}

/**
 * Together with bothConsumers, this fills the two halves of providerConsumerServices from the same
 * providerConsumer filter.
 */
private fun List<OperationSummary>.bothProviders() = this.filter {
    it.providerConsumer
}.flatMap { it.providers }.distinct().sortedBy { it.name }

private fun List<OperationSummary>.bothConsumers() = this.filter {
    it.providerConsumer
}.flatMap { it.consumers }.distinct().sortedBy { it.name }
