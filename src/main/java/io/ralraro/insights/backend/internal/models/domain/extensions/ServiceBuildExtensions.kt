package io.ralraro.insights.backend.internal.models.domain.extensions

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild

/** A CTRF build is marked so, or carries a CTRF document (one with "results") as its coverage report. */
fun ServiceBuild.isCtrfBuild(objectMapper: ObjectMapper): Boolean =
    isCtrf() || apiCoverageReportData?.let { runCatching { objectMapper.readTree(it).has("results") }.getOrDefault(false) } == true
