/*
 * Describes one spec that a service provides, where specRepoUrl may be null.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

data class ServiceSpec(
    val specId: String,
    val specType: String,
    val specPath: String,
    val specSourceType: String,
    val specRepoUrl: String?
)
