/*
 * A Spring Data repository for ScimUser rows keyed by UUID. It combines the CRUD, paging, sorting
 * and Specification operations it inherits with JPQL lookups. Every custom query filters on
 * sul.organization.id, so a row from another organization never matches, even when its id,
 * externalId or userName is equal. Single-row lookups return null when nothing matches, and list
 * lookups return an empty list.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.scim.ScimUser
import java.util.UUID
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.PagingAndSortingRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.ScimUserRepository")
interface ScimUserRepository : JpaSpecificationExecutor<ScimUser>, CrudRepository<ScimUser, UUID>, PagingAndSortingRepository<ScimUser, UUID> {
    /**
     * Both the organization and the id must match. An existing id under a different orgId yields
     * null.
     */
    @Query(
        """
        select sul
        from ScimUser sul
        where sul.organization.id = :orgId and sul.id = :id
        """
    )
    fun findByOrgIdAndId(
        @Param("orgId") orgId: String,
        @Param("id") id: UUID
    ): ScimUser?

    @Deprecated("Use findByOrgIdAndId")
    fun findByOrgIdAndIdChecked(orgId: String, id: UUID): ScimUser? = findByOrgIdAndId(orgId, id)

    @Query(
        """
        select sul
        from ScimUser sul
        where sul.organization.id = :orgId
        and sul.externalId = :externalId
        """
    )
    fun findByOrgIdAndExternalId(
        @Param("orgId") orgId: String,
        @Param("externalId") externalId: String
    ): ScimUser?

    @Query(
        """
        select sul
        from ScimUser sul
        where sul.organization.id = :orgId
        and sul.userName = :userName
        """
    )
    fun findByOrgIdAndUserName(
        @Param("orgId") orgId: String,
        @Param("userName") userName: String
    ): ScimUser?

    @Query(
        """
        select sul.id
        from ScimUser sul
        where sul.organization.id = :orgId
        """
    )
    /**
     * Selects only the UUID column, so no ScimUser entities are loaded.
     */
    fun findIdsByOrgId(
        @Param("orgId") orgId: String
    ): List<UUID>

    /**
     * Ids that are absent or belong to another organization are dropped silently, so the result
     * can be shorter than ids.
     */
    @Query(
        """
        select sul
        from ScimUser sul
        where sul.organization.id = :orgId
          and sul.id in :ids
        """
    )
    fun findByOrgIdAndIdIn(
        @Param("orgId") orgId: String,
        @Param("ids") ids: Collection<UUID>
    ): List<ScimUser>

    /**
     * The aliases scimUserId and userId bind by name to the ScimUserProjection getters. Rows
     * without a linked user are excluded, so userId is never null here.
     */
    @Query(
        """
        select sul.id as scimUserId, sul.user.id as userId
        from ScimUser sul
        where sul.organization.id = :orgId
          and sul.user is not null
        """
    )
    fun findUserLinksByOrgId(
        @Param("orgId") orgId: String
    ): List<ScimUserProjection>

    interface ScimUserProjection {
        val scimUserId: UUID
        val userId: String
    }
}
