/*
 * Carries six integer operation counts as one immutable value, with the equality and copy support
 * of a data class.
 */
package io.ralraro.insights.backend.obfuscated

internal data class WeeklyCentralRepoOperationCounts(
    val testedOperationsCount: Int,
    val zeroCountStubbedOperationsCount: Int,
    val usedStubbedOperationsCount: Int,
    val providerConsumerOperationsCount: Int,
    val providerOnlyOperationsCount: Int,
    val consumerOnlyOperationsCount: Int,
)
