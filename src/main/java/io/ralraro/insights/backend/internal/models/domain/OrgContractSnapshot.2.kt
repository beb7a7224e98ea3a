/*
 * Extension functions that flatten per-operation summaries into export rows, roll them up into one
 * summary per spec, and filter service specification operations by mode and coverage. Export rows
 * copy each summary field by field, taking path, method and protocol details from its
 * centralOperation. The rollup groups summaries by specId, counts flagged operations, and builds
 * service lists that are deduplicated and sorted by name. The private helpers supply the rollup's
 * provider-only, consumer-only and provider-consumer service lists.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import java.time.LocalDateTime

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
        graphQLOperationType = it.centralOperation.graphQLOperationType,
        graphQLOperationName = it.centralOperation.graphQLOperationName,
        grpcPackageName = it.centralOperation.grpcPackageName,
        grpcServiceName = it.centralOperation.grpcService,
        grpcRpcName = it.centralOperation.grpcRpc,
        teststubProviderServiceNames = it.providers.map { p -> p.name },
        teststubConsumerServiceNames = it.consumers.map { c -> c.name }
    )
}

/**
 * Groups keep first-seen order, and the result is re-sorted by specPath. For example, summaries
 * with specIds A, B, A, B, B give two summaries with specOperationCount 2 and 3. Empty input gives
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

            specOperationCount = totalOperationCount,

            coveredCount = operationSummaries.count { it.tested },
            mockedCount = operationSummaries.count { it.mocked },
            providerOnlyCount = operationSummaries.count { it.providerOnly },
            consumerOnlyCount = operationSummaries.count { it.consumerOnly },
            providerConsumerCount = operationSummaries.count { it.providerConsumer },

            providerServices = operationSummaries.flatMap { it.providers }
                .distinct()
                .sortedBy { it.name },

            consumerServices = operationSummaries.flatMap { it.consumers }
                .distinct()
                .sortedBy { it.name },

            providerOnlyServices = operationSummaries
                .providersOnly(),

            consumerOnlyServices = operationSummaries
                .consumersOnly(),

            providerConsumerServices = OrgDailyStatsSpecSummaryServices(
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
