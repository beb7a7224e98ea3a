/*
 * Kinds of entity an audit event can be about.
 */
package io.ralraro.insights.backend.internal.models.domain.audit

enum class AuditTargetType { ORGANIZATION, USER, SCIM_GROUP, BUILD, LICENSE }
