/*
 * Exposes only the inherited CrudRepository operations for OutboundEmail rows keyed by UUID.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OutboundEmail
import org.springframework.data.repository.CrudRepository
import java.util.UUID

interface OutboundEmailRepository: CrudRepository<OutboundEmail, UUID> {
}
