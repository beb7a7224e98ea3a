/*
 * Response record that pairs a repository URL and its repo type with one spec directory.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicelisting

import io.ralraro.insights.backend.internal.models.domain.SpecDirectory

data class ServiceListing(
    val repoUrl: String,
    val specRepoType: SpecRepoType,
    val dir: SpecDirectory
)
