/*
 * States an audit export run moves through: running, then completed or failed.
 */
package io.ralraro.insights.backend.internal.models.domain.audit

enum class AuditExportRunStatus { RUNNING, COMPLETED, FAILED }
