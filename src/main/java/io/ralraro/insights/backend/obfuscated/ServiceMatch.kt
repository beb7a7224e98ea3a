/*
 * Immutable value tying a service key to its repository, project, URL and operation count.
 */
package io.ralraro.insights.backend.obfuscated

internal data class ServiceMatch(
    val serviceKey: String,
    val repoId: String,
    val projectId: String,
    val repoUrl: String,
    val operationCount: Int
)
