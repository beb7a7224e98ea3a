/*
 * Provides only the inherited CrudRepository operations for OrgUsageDump rows keyed by Long. It is
 * registered as a repository bean under a named qualifier so it can be injected by that name.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgUsageDump
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.repository.CrudRepository
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.OrgUsageDumpRepository")
interface OrgUsageDumpRepository : CrudRepository<OrgUsageDump, Long>
