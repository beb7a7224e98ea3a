/*
 * Looks up organizations keyed by String id, mostly together with their identity configuration.
 * That configuration carries the SSO and SCIM flags and a SCIM token id. Every query except
 * findByName joins that configuration with an inner join. An organization without one is therefore
 * never returned by those queries.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Organization
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.OrganizationRepository")
interface OrganizationRepository : CrudRepository<Organization, String> {
    /**
     * Returns null when no organization has this name. A duplicate name would make the
     * single-result query throw.
     */
    @Query("SELECT o FROM Organization o WHERE o.name = :name")
    fun findByName(@Param("name") name: String): Organization?

    @Query("SELECT o FROM Organization o JOIN FETCH o.orgIdentityConfig sc WHERE sc.ssoEnabled = true")
    fun findSsoEnabledOrgs(): List<Organization>

    /**
     * Unlike the inherited findById, this returns null for an organization that exists but has no
     * identity configuration, because JOIN FETCH is an inner join.
     */
    @Query("SELECT o FROM Organization o JOIN FETCH o.orgIdentityConfig sc WHERE o.id = :orgId")
    fun findByOrgId(@Param("orgId") orgId: String): Organization?

    @Query("""
        SELECT o
        FROM Organization o
        JOIN FETCH o.orgIdentityConfig sc
        WHERE sc.scimTokenId = :tokenId
          AND sc.ssoEnabled = true
          AND sc.scimEnabled = true
    """)
    /**
     * Resolves the organization owning a SCIM token id only while both SSO and SCIM are enabled.
     * Disabling either one makes the token resolve to null.
     */
    fun findByScimTokenId(@Param("tokenId") tokenId: String): Organization?

    @Query("""
        SELECT o.id
        FROM Organization o
        JOIN o.orgIdentityConfig sc
        WHERE sc.ssoEnabled = true
          AND sc.scimEnabled = true
    """)
    /**
     * Returns bare ids without loading entities. It uses a plain join because no configuration
     * data is needed in the result.
     */
    fun findSsoAndScimEnabledOrgIds(): List<String>

    // lower() prevents case-mismatch false negatives
    @Query("""
        SELECT DISTINCT oed.organization 
        FROM 
            OrganizationEmailDomain oed 
        JOIN 
            oed.organization.orgIdentityConfig sc 
        WHERE lower(oed.domainName) = lower(:domainName) 
            AND sc.ssoEnabled = true
    """)
    /**
     * DISTINCT collapses several matching domain rows of one organization into a single result. If
     * domains of two different SSO organizations match, the single-result query throws rather than
     * choosing one.
     */
    fun findSsoOrgByEmailDomain(@Param("domainName") domainName: String): Organization?
}
