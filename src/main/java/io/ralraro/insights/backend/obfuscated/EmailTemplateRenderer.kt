/*
 * Renders email bodies with the Thymeleaf TemplateEngine qualified as "textTemplateEngine". Each
 * render method fills a new Context with the variables its template uses and processes the
 * template named by a configuration property. Template names and the public base URL are read from
 * the Spring Environment lazily, on first use. A missing property therefore raises
 * IllegalStateException only when that kind of email is first rendered, not at startup.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.dtos.license.UpdateLicenseConfigRequest

import java.util.UUID

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.core.env.Environment
import org.springframework.stereotype.Service
import org.thymeleaf.TemplateEngine
import org.thymeleaf.context.Context

@Qualifier("ralraro.emailTemplateService")
@Service
class EmailTemplateRenderer(
    private val environment: Environment,
    @Qualifier("textTemplateEngine")
    private val templateEngine: TemplateEngine,
) {
    /**
     * With Kotlin's lazy, a successful read is cached. A read that throws is attempted again on
     * the next access. The value is passed as the template argument to templateEngine.process.
     */
    private val auditExportFailureTemplate: String by lazy {
        getRequiredProperty("mail.notification.audit-export-failure.template")
    }

    private val scimHydrationFailureTemplate: String by lazy {
        getRequiredProperty("mail.notification.scim-membership-hydration-failure.template")
    }

    private val seatUsageThresholdTemplate: String by lazy {
        getRequiredProperty("mail.notification.seat-usage-count-threshold.template")
    }

    private val serviceBuildUsageTemplate: String by lazy {
        getRequiredProperty("mail.notification.service-build-usage-threshold.template")
    }

    private val passwordResetTemplate: String by lazy {
        getRequiredProperty("mail.notification.password-reset.template")
    }

    private val inviteTemplate: String by lazy {
        getRequiredProperty("mail.notification.invite-users.template")
    }

    private val licenseConfigUpdateTemplate: String by lazy {
        getRequiredProperty("mail.notification.license-config-update.template")
    }

    /**
     * The value is joined directly before "/dashboard/...", with no separator handling, to build
     * the links in the password-reset and invite emails.
     */
    private val publicBaseUrl: String by lazy {
        environment.getProperty("app.public-base-url")
            ?: throw IllegalStateException("Property app.public-base-url is not set.")
    }

    /**
     * The template gets the whole original config and request objects, but only the email address
     * of the user who made the change.
     */
    fun renderLicenseUpdateEmail(
        original: OrgLicenseConfig,
        newConfig: UpdateLicenseConfigRequest,
        updatedBy: User
    ): String {
        val context = Context().apply {
            setVariable("original", original)
            setVariable("newConfig", newConfig)
            setVariable("updatedBy", updatedBy.email)
        }
        return templateEngine.process(licenseConfigUpdateTemplate, context)
    }

    fun renderAuditExportFailureEmail(
        organizationName: String,
        organizationId: String,
        runId: UUID,
        eventsExported: Int,
        batches: Int,
        errorMessage: String,
        errorStackTrace: String,
    ): String {
        val context = Context().apply {
            setVariable("organizationName", organizationName)
            setVariable("organizationId", organizationId)
            // The run id is passed as its string form, while the counts stay numbers.
            setVariable("runId", runId.toString())
            setVariable("eventsExported", eventsExported)
            setVariable("batches", batches)
            setVariable("errorMessage", errorMessage)
            setVariable("errorStackTrace", errorStackTrace)
        }
        return templateEngine.process(auditExportFailureTemplate, context)
    }

    fun renderScimHydrationFailureEmail(
        organizationId: String,
        errorMessage: String,
        errorStackTrace: String,
    ): String {
        val context = Context().apply {
            setVariable("organizationId", organizationId)
            setVariable("errorMessage", errorMessage)
            setVariable("errorStackTrace", errorStackTrace)
        }
        return templateEngine.process(scimHydrationFailureTemplate, context)
    }

    fun renderPasswordResetEmail(data: PasswordResetEmailData): String {
        val context = Context().apply {
            // The token is appended as-is. For a token "abc", the link is the base URL followed by
            // "/dashboard/password-reset?token=abc".
            setVariable("resetLink", "$publicBaseUrl/dashboard/password-reset?token=${data.token}")
            // The template receives the validity duration only in the text form returned by
            // DurationFormatter.format.
            setVariable("validityDuration", DurationFormatter.format(data.validityDuration))
        }
        return templateEngine.process(passwordResetTemplate,context)
    }

    fun renderInviteEmail(invite: OrgInvitation): String {
        val context = Context().apply {
            setVariable("organizationName", invite.organizationName)
            // The invite link follows the same pattern as the reset link but uses the
            // "/dashboard/invite" path. The invitation's own validity duration is formatted the
            // same way.
            setVariable("invitationLink", "$publicBaseUrl/dashboard/invite?token=${invite.token}")
            setVariable("invitedBy", invite.invitedBy)
            setVariable("validityDuration", DurationFormatter.format(invite.validityDuration))
        }
        return templateEngine.process(inviteTemplate, context)
    }

    /**
     * The alert's fields are passed through unchanged. Any threshold comparison or percentage
     * formatting is left to the caller or the template.
     */
    fun renderSeatCountAlertEmail(alert: ThresholdReportingService.SeatCountUsage): String {
        val context = Context().apply {
            setVariable("organizationName", alert.organizationName)
            setVariable("organizationId", alert.organizationId)
            setVariable("purchasedSeatCount", alert.purchasedSeatCount)
            setVariable("usedSeatCount", alert.usedSeatCount)
            setVariable("thresholdPercentage", alert.thresholdPercentage)
            setVariable("insightsServerUrl", alert.insightsServerUrl)
        }
        return templateEngine.process(seatUsageThresholdTemplate, context)
    }

    /**
     * The build-usage template gets the run count and the daily limit side by side. It has no
     * organization id, unlike the seat-count alert.
     */
    fun renderBuildUsageAlertEmail(alert: ThresholdReportingService.ServiceBuildUsage): String {
        val context = Context().apply {
            setVariable("organizationName", alert.organizationName)
            setVariable("thresholdPercentage", alert.thresholdPercentage)
            setVariable("buildRunCount", alert.buildRunCount)
            setVariable("insightsServerUrl", alert.insightsServerUrl)
            setVariable("ciDailyRunLimit", alert.ciDailyRunLimit)
        }
        return templateEngine.process(serviceBuildUsageTemplate, context)
    }

    /**
     * A missing key raises IllegalStateException naming that key, so the error shows which
     * configuration entry to add.
     */
    private fun getRequiredProperty(key: String): String {
        return environment.getProperty(key)
            ?: throw IllegalStateException("Property $key is not set.")
    }
}
