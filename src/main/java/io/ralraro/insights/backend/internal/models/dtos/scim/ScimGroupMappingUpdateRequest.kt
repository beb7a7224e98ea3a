/*
 * Request body that maps a list of SCIM group ids to one Insights role and identity type, with
 * Jackson binding each field by its JSON name.
 */
package io.ralraro.insights.backend.internal.models.dtos.scim

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.obfuscated.InvalidRequestException
import java.util.UUID

data class ScimGroupMappingUpdateRequest(
    @JsonProperty("groupIds") val groupIds: List<UUID>,
    @JsonProperty("insightsRole") val insightsRole: Role,
    @JsonProperty("insightsIdentityType") val insightsIdentityType: IdentityType
) {
    /**
     * Throws InvalidRequestException at the first rule that fails, so an empty id list is reported
     * before a bad role.
     */
    fun validate() {
        if (groupIds.isEmpty()) throw InvalidRequestException("At least one SCIM group id is required")
        // Only SUPER_ADMIN is rejected, and every other Role passes.
        if (insightsRole == Role.SUPER_ADMIN) throw InvalidRequestException("SUPER_ADMIN is not a valid SCIM group role mapping")
    }
}
