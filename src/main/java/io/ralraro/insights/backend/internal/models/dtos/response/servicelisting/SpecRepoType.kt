/*
 * The two kinds of spec repository that a service listing can point at.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicelisting

enum class SpecRepoType {
    CENTRAL_REPO, PROVIDER_REPO
}
