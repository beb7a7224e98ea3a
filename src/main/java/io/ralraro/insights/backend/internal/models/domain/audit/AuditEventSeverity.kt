/*
 * Maps each audit event type to a severity. Export failures are errors; failed logins and the
 * listed removals, revocations and deletions are warnings; every other type is informational.
 */
package io.ralraro.insights.backend.internal.models.domain.audit

enum class AuditEventSeverity {
    INFO,
    WARNING,
    ERROR;

    companion object {
        fun from(type: AuditEventType): AuditEventSeverity = when (type) {
            AuditEventType.AUDIT_EXPORT_FAILED -> ERROR
            AuditEventType.AUTH_LOGIN_FAILED,
            AuditEventType.USER_REMOVED_FROM_ORG,
            AuditEventType.SCIM_TOKEN_REVOKED,
            AuditEventType.SCIM_USER_DELETED,
            AuditEventType.SCIM_GROUP_DELETED,
            AuditEventType.BUILD_DELETED_SERVICE,
            AuditEventType.LICENSE_REVOKED -> WARNING
            else -> INFO
        }
    }
}
