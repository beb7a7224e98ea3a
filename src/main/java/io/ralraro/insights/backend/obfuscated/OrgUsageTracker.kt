package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.instrument.MeterRegistry
import org.springframework.stereotype.Service

/** Counts build-report submissions per organization in the application's meter registry. */
@Service
class OrgUsageTracker(private val meterRegistry: MeterRegistry) {
    fun recordOrgUsage(orgId: String) {
        meterRegistry.counter("insights.org.build.submissions", "orgId", orgId).increment()
    }
}
