/*
 * Fixed set of three build kinds, as enum constants.
 */
package io.ralraro.insights.backend.internal.models.domain

enum class BuildType {
    CENTRAL_REPO,
    SERVICE,
    BACKWARD_COMPATIBILITY_CHECK
}
