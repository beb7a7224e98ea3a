/*
 * Detail payloads for audit events, one data type per event kind, plus the enum of login methods
 * and a Jackson type reference for Map<String, Any>.
 */
package io.ralraro.insights.backend.internal.models.domain.audit

import com.fasterxml.jackson.core.type.TypeReference
import io.ralraro.insights.backend.internal.models.domain.BuildType

val MAP_TYPE_REF = object : TypeReference<Map<String, Any>>() {}

enum class AuthMethod { PASSWORD, SAML, OIDC }

/**
 * For events that carry no details; as a data object it has a single instance.
 */
data object EmptyAuditEventDetails : AuditEventDetails

data class AuthLoginSuccessAuditDetails(val authMethod: AuthMethod) : AuditEventDetails

/**
 * The stack trace is required even though the error message may be null.
 */
data class AuthLoginFailedAuditDetails(
    val errorMessage: String?,
    val authMethod: AuthMethod,
    val registrationId: String?,
    val stackTrace: String,
) : AuditEventDetails

data class BuildSubmittedAuditDetails(
    val repoName: String?,
    val repoId: String?,
    val branchName: String?,
    val buildType: BuildType,
) : AuditEventDetails

data class BuildDeletedAuditDetails(
    val repoName: String?,
    val repoId: String?,
    val branchName: String?,
    val reason: String,
) : AuditEventDetails
