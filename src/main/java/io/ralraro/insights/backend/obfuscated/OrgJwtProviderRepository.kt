/*
 * Reads the JWT provider configuration attached to an organization, keyed by UUID. It can do this
 * either regardless of the enabled flag or only when the provider is enabled.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgJwtProvider
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
@Qualifier("ralraro.OrgJwtProviderRepository")
interface OrgJwtProviderRepository : CrudRepository<OrgJwtProvider, UUID> {

    @Query(
        """
        select p
        from OrgJwtProvider p
        where p.organization.id = :orgId
        """
    )
    /**
     * Returns null when the organization has no provider. If more than one row matched, the
     * single-result query would throw rather than pick one.
     */
    fun findByOrgId(@Param("orgId") orgId: String): OrgJwtProvider?

    @Query(
        """
        select p
        from OrgJwtProvider p
        where p.organization.id = :orgId
          and p.enabled = true
        """
    )
    /**
     * Same lookup, but a disabled provider yields null just like a missing one.
     */
    fun findEnabledByOrgId(@Param("orgId") orgId: String): OrgJwtProvider?
}
