/*
 * Maps a password reset token for a user, using its own random string as the primary key.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import org.joda.time.DateTime
import java.util.UUID

/**
 * expiresAt has no default, so each caller must set the expiry; used starts as false.
 */
@Entity
@Table(name = "password_reset_token")
class PasswordResetToken(
    @Id
    val token: String = UUID.randomUUID().toString(),
    @ManyToOne
    @JoinColumn(name = "user_id")
    val user: User,
    val expiresAt: DateTime,
    var used: Boolean = false,
)
