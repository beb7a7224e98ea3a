/*
 * Gives audit detail types a default toMap that converts the object into a string-keyed map using
 * the shared Jackson mapper held by JacksonConfig.
 */
package io.ralraro.insights.backend.internal.models.domain.audit

import io.ralraro.insights.backend.obfuscated.JacksonConfig

sealed interface AuditEventDetails {
    fun toMap(): Map<String, Any> {
        return JacksonConfig.getObjectMapper().convertValue(this, MAP_TYPE_REF)
    }
}
