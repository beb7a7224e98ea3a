package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import org.joda.time.DateTime

/**
 * A pending licence request: approving its code before expiresAt issues the licence.
 */
@Entity
@Table(name = "license_code")
class LicenseCode(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long = 0,
    val code: String,
    @ManyToOne
    @JoinColumn(name = "user_id")
    val user: User,
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    val tags: String = "",
    val expiresAt: DateTime,
    var usedAt: DateTime? = null,
    var approverIpAddress: String? = null,
    @OneToOne
    @JoinColumn(name = "license_id")
    var license: License? = null,
)
