/*
 * Admin jobs that can be requested; AdminJobHandler dispatches each one.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

enum class AdminJobType { DEMO_ORG_USER_BACKFILL }
