/*
 * Lists the kinds of audit events, grouped by area: authentication, user accounts and membership,
 * organization settings, SSO and JWT provider config, SCIM settings and tokens, SCIM users and
 * groups, builds, licensing and audit exports.
 */
package io.ralraro.insights.backend.internal.models.domain.audit

enum class AuditEventType {
    AUTH_LOGIN_SUCCESS,
    AUTH_LOGIN_FAILED,
    AUTH_LOGOUT,

    USER_CREATED,
    USER_INVITED_TO_ORG,
    USER_ADDED_TO_ORG,
    USER_REMOVED_FROM_ORG,
    USER_ROLE_CHANGED,
    USER_PASSWORD_CHANGED,
    USER_PASSWORD_RESET_REQUESTED,
    USER_PASSWORD_RESET,

    ORG_CREATED,
    ORG_CONFIG_CHANGED,

    SSO_CONFIG_CHANGED,
    JWT_PROVIDER_CONFIG_CHANGED,

    SCIM_CONFIG_CHANGED,
    SCIM_TOKEN_ROTATED,
    SCIM_TOKEN_REVOKED,

    /**
     * The SCIM_USER and SCIM_GROUP events are separate from the SCIM_CONFIG and SCIM_TOKEN events
     * above.
     */
    SCIM_USER_CREATED,
    SCIM_USER_UPDATED,
    SCIM_USER_PATCHED,
    SCIM_USER_DEACTIVATED,
    SCIM_USER_REACTIVATED,
    SCIM_USER_DELETED,

    SCIM_GROUP_CREATED,
    SCIM_GROUP_UPDATED,
    SCIM_GROUP_PATCHED,
    SCIM_GROUP_DELETED,
    SCIM_GROUP_MAPPING_CHANGED,

    BUILD_SUBMITTED_SERVICE,
    BUILD_SUBMITTED_CENTRAL_REPO,
    BUILD_DELETED_SERVICE,

    /**
     * Backward-compatibility check submissions have their own event type, distinct from the
     * service and central-repo build submissions.
     */
    BUILD_SUBMITTED_BACKWARD_COMPATIBILITY_CHECK,

    LICENSE_CODE_APPROVED,
    LICENSE_ISSUED_FROM_CODE,
    LICENSE_REFRESH,
    LICENSE_SERVICE_ACCOUNT_CREATED,
    LICENSE_REVOKED,

    AUDIT_EXPORT_STARTED,
    AUDIT_EXPORT_COMPLETED,
    AUDIT_EXPORT_FAILED
}
