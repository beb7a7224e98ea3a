/*
 * Records one span of a user's membership in an organization, with endedTs left null until the
 * span is given an end.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "org_membership_history")
class OrgMembershipHistory(
    @Id
    val id: UUID = UUID.randomUUID(),
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    @ManyToOne
    @JoinColumn(name = "user_id")
    val user: User,
    startTs: Instant = Instant.now(),
    var endedTs: Instant? = null,
) {
    /**
     * startedTs and createdTs both take the single startTs argument, which defaults to now, so the
     * two start out equal.
     */
    var startedTs: Instant = startTs
    var createdTs: Instant = startTs
}
