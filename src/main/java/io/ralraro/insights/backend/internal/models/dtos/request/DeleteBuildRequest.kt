/*
 * Holds the reason for deleting a build; validate() throws InvalidRequestException when it is
 * empty or whitespace-only.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

import io.ralraro.insights.backend.obfuscated.InvalidRequestException

data class DeleteBuildRequest(val reason: String) {
    fun validate() {
        if (reason.isBlank()) {
            throw InvalidRequestException("reason cannot be blank")
        }
    }
}
