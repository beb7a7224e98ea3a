/*
 * Gives access to organization license configurations keyed by Long, with one query for licenses
 * still running after a given time.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.OrgLicenseConfigRepository")
interface OrgLicenseConfigRepository: CrudRepository<OrgLicenseConfig, Long> {
    @Query("""
        SELECT olc FROM OrgLicenseConfig olc      
        WHERE olc.endDate > :now
    """)
    /**
     * The comparison is strict, so a license whose endDate equals now is excluded. Rows with a
     * null endDate never satisfy the comparison either.
     */
    fun findEndingAfter(@Param("now") now: DateTime): List<OrgLicenseConfig>
}
