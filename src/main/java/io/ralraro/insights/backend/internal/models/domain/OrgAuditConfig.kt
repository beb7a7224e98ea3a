/*
 * Holds an organization's audit export settings: disabled by default, with a batch size of 500.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import java.util.UUID

/**
 * Tied to one organization by a one-to-one join on org_id.
 */
@Entity
@Table(name = "org_audit_config")
class OrgAuditConfig(
    @Id
    val id: UUID = UUID.randomUUID(),
    @OneToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    var enabled: Boolean = false,
    var batchSize: Int = 500,
)
