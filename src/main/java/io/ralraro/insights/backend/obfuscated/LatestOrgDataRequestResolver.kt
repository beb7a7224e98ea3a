/*
 * A Spring MVC argument resolver that builds a LatestOrgDataRequest from the orgId, endDate and
 * optional branch query parameters. Problems are collected into a list, so one response reports
 * all of them together. They are then thrown as a single InvalidRequestException joined with "; ".
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.request.LatestOrgDataRequest
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.core.MethodParameter
import org.springframework.stereotype.Component
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

@Component
@Qualifier("ralraro.LatestOrgDataRequestResolver")
class LatestOrgDataRequestResolver : HandlerMethodArgumentResolver {
    /**
     * Only a parameter whose declared type is exactly LatestOrgDataRequest is handled.
     */
    override fun supportsParameter(parameter: MethodParameter): Boolean {
        return parameter.parameterType == LatestOrgDataRequest::class.java
    }

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?
    ): Any {
        val errors = mutableListOf<String>()

        // getParameter yields null when the parameter is absent, and blank values are treated the
        // same as missing.
        val orgId = webRequest.getParameter("orgId")
        val branch = webRequest.getParameter("branch")
        val endDateStr = webRequest.getParameter("endDate")

        if (orgId.isNullOrBlank()) {
            errors.add("Query parameter orgId is required")
        }

        if (endDateStr.isNullOrBlank()) {
            errors.add("Query parameter endDate is required")
        }

        // Parsing is skipped when endDate is missing, so a missing value gives one error instead
        // of two. ZonedDateTime.parse needs an offset or zone, so a value like "2025-01-07"
        // without a time and zone fails here.
        val endDate: ZonedDateTime? = if (endDateStr != null && endDateStr.isNotBlank()) {
            try {
                ZonedDateTime.parse(endDateStr)
            } catch (e: DateTimeParseException) {
                errors.add("endDate should be in ISO 8601 format (e.g., 2025-01-07T10:06:16Z)")
                null
            }
        } else null

        // Once this check passes, orgId and endDate are both non-null, so the !! below cannot
        // throw. branch stays null when it is not supplied.
        if (errors.isNotEmpty()) {
            throw InvalidRequestException(errors.joinToString("; "))
        }

        return LatestOrgDataRequest(
            orgId = orgId!!,
            endDate = endDate!!,
            branch = branch
        )
    }
}
