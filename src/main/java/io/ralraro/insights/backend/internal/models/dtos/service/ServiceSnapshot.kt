package io.ralraro.insights.backend.internal.models.dtos.service

import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation

/** A service's operations at one build: those it tests and those it stubs, used or not. */
data class ServiceSnapshot(
    val serviceKey: String,
    val testedOperations: List<ServiceSpecificationOperation>,
    val usedStubbedOperations: List<ServiceSpecificationOperation>,
    val zeroCountStubbedOperations: List<ServiceSpecificationOperation>,
)

/** How many of a spec's central-repo operations the services define, exercise and cover. */
data class SpecSnapshot(
    val specId: String,
    val definedOperations: Int,
    val contextOperations: Int,
    val coveredOperations: Int,
)
