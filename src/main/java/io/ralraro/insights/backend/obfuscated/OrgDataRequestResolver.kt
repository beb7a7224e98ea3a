/*
 * A Spring MVC argument resolver that turns the orgId, startDate, endDate and optional branch
 * query parameters into an OrgDataRequest. Missing values, unparseable dates, a reversed order and
 * a range longer than 90 days are all collected as messages. They are then thrown together as one
 * InvalidRequestException joined with "; ".
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.request.OrgDataRequest
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.core.MethodParameter
import org.springframework.stereotype.Component
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

@Component
@Qualifier("ralraro.OrgDataRequestResolver")
class OrgDataRequestResolver : HandlerMethodArgumentResolver {
    /**
     * Only a controller parameter whose declared type is exactly OrgDataRequest is resolved here.
     */
    override fun supportsParameter(parameter: MethodParameter): Boolean {
        return parameter.parameterType == OrgDataRequest::class.java
    }

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?
    ): Any {
        val errors = mutableListOf<String>()

        val orgId = webRequest.getParameter("orgId")
        val branch = webRequest.getParameter("branch")
        val startDateStr = webRequest.getParameter("startDate")
        val endDateStr = webRequest.getParameter("endDate")

        if (orgId.isNullOrBlank()) {
            errors.add("Query parameter orgId is required")
        }

        if (startDateStr.isNullOrBlank()) {
            errors.add("Query parameter startDate is required")
        }

        if (endDateStr.isNullOrBlank()) {
            errors.add("Query parameter endDate is required")
        }

        // Each date is parsed only when present, so a missing date reports "required" and not also
        // a format error. A value with no offset or zone fails ZonedDateTime.parse.
        val startDate: ZonedDateTime? = if (startDateStr != null && startDateStr.isNotBlank()) {
            try {
                ZonedDateTime.parse(startDateStr)
            } catch (e: DateTimeParseException) {
                errors.add("startDate should be in ISO 8601 format (e.g., 2025-01-07T10:06:16Z)")
                null
            }
        } else null

        val endDate: ZonedDateTime? = if (endDateStr != null && endDateStr.isNotBlank()) {
            try {
                ZonedDateTime.parse(endDateStr)
            } catch (e: DateTimeParseException) {
                errors.add("endDate should be in ISO 8601 format (e.g., 2025-01-07T10:06:16Z)")
                null
            }
        } else null

        // Order and range are checked only when both dates parsed, so a bad date does not add
        // misleading range errors. Equal start and end dates are rejected, because isBefore is
        // false for them.
        if (startDate != null && endDate != null) {
            if (!startDate.isBefore(endDate)) {
                errors.add("endDate must be after startDate")
            }

            val maxRangeDays = 90L
            // Counts whole 24-hour periods between the instants, truncated, so differing offsets
            // do not matter. From 2025-01-01T00:00Z to 2025-04-01T12:00Z the count is 90 and
            // passes; ending at 2025-04-02T00:00Z gives 91 and is rejected.
            val daysBetween = ChronoUnit.DAYS.between(startDate.toInstant(), endDate.toInstant())
            if (daysBetween > maxRangeDays) {
                errors.add("Date range cannot exceed 90 days")
            }
        }

        // Past this point orgId, startDate and endDate are all non-null, so the !! conversions
        // cannot fail.
        if (errors.isNotEmpty()) {
            throw InvalidRequestException(errors.joinToString("; "))
        }

        return OrgDataRequest(
            orgId = orgId!!,
            startDate = startDate!!,
            endDate = endDate!!,
            branch = branch
        )
    }
}
