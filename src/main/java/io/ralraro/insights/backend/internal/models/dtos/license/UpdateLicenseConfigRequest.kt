/*
 * New seat and rate limits, end date and type to apply to a license configuration.
 */
package io.ralraro.insights.backend.internal.models.dtos.license

import io.ralraro.license.core.LicenseType
import org.joda.time.DateTime

data class UpdateLicenseConfigRequest(
    val seatCount: Int,
    val individualRateLimit: Int,
    val ciDailyRunLimit: Int,
    val endDate: DateTime,
    val licenseType: LicenseType,
)
