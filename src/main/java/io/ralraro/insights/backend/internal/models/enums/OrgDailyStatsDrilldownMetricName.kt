/*
 * Daily stats metrics that can be drilled down per spec.
 */
package io.ralraro.insights.backend.internal.models.enums

enum class OrgDailyStatsDrilldownMetricName { CONTRACT_TEST_COVERAGE, MOCK_USAGE, PROVIDER_ONLY, CONSUMER_ONLY, PROVIDER_CONSUMER }
