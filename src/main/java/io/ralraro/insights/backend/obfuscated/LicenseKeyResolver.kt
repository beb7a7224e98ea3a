package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import org.springframework.stereotype.Service
import java.util.UUID

/**
 * Resolves the licence a build was submitted under; an unknown licence id is refused.
 */
@Service
class LicenseKeyResolver(private val licenseRepository: LicenseRepository) {
    fun resolveLicense(licenseId: UUID?): License =
        licenseId?.let { licenseRepository.findById(it).orElse(null) } ?: throw InvalidTokenException("License not found: $licenseId")
}
