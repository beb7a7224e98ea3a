/*
 * Queues an e-mail as a row and turns it back into a Spring SimpleMailMessage when it is time to
 * send.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import org.springframework.mail.SimpleMailMessage
import java.time.Instant
import java.util.UUID

/**
 * An e-mail queued for the send-email task; recipients are stored comma-separated.
 */
@Entity
@Table(name = "outbound_email")
class OutboundEmail(
    @Id
    val id: UUID = UUID.randomUUID(),
    val senderAddress: String,
    val recipientAddresses: String,
    val subject: String,
    val body: String,
    var sentAt: Instant? = null,
    var failureCount: Int = 0,
    var lastFailureMessage: String? = null,
    val createdTs: Instant = Instant.now(),
    var updatedTs: Instant = Instant.now(),
) {
    fun toSimpleMailMessage() = SimpleMailMessage().also {
        it.from = senderAddress
        // Recipients are split on commas, so two names joined by a comma become two To addresses;
        // create joins the list the same way.
        it.setTo(*recipientAddresses.split(",").toTypedArray())
        it.subject = subject
        it.text = body
    }

    companion object {
        /**
         * Only sender, recipients, subject and body are set here; id, timestamps and failure
         * fields take their defaults.
         */
        fun create(senderAddress: String, recipientAddresses: List<String>, subject: String, body: String) =
            OutboundEmail(senderAddress = senderAddress, recipientAddresses = recipientAddresses.joinToString(","), subject = subject, body = body)
    }
}
