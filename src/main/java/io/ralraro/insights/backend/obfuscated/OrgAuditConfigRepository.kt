/*
 * Reads per-organization audit settings through Spring Data JPA: either one organization's config
 * or every enabled one across organizations, alongside the inherited JpaRepository operations.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgAuditConfig
import io.ralraro.insights.backend.internal.models.domain.Organization
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
@Qualifier("ralraro.OrgAuditConfigRepository")
interface OrgAuditConfigRepository : JpaRepository<OrgAuditConfig, UUID> {

    @Query(
        """
        SELECT c
        FROM OrgAuditConfig c
        WHERE c.organization = :organization
        """
    )
    /**
     * The nullable result assumes at most one config per organization, and Spring Data raises an
     * error if several match.
     */
    fun findByOrganization(
        @Param("organization") organization: Organization
    ): OrgAuditConfig?

    @Query("SELECT c FROM OrgAuditConfig c WHERE c.enabled = true")
    fun findEnabled(): List<OrgAuditConfig>
}
