/*
 * Verifies a bearer JWT sent for an organization against that organization's enabled JWT provider,
 * and can also check the token's identity claim against a license's licensee. verifyBearerToken
 * takes the token from the header, looks up the provider, decodes the token with a per-provider
 * Nimbus decoder and reads the configured identity claim; verifyIdentity builds on it. Decoders
 * are shared across all calls through a concurrent map. Every rejection goes through
 * failValidation, which logs the detail and throws a JwtValidationException carrying only the
 * generic message.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.OrgJwtProvider
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.oauth2.core.OAuth2Error
import org.springframework.security.oauth2.core.OAuth2TokenValidator
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult
import org.springframework.security.oauth2.jwt.Jwt
import org.springframework.security.oauth2.jwt.JwtDecoder
import org.springframework.security.oauth2.jwt.JwtException
import org.springframework.security.oauth2.jwt.JwtTimestampValidator
import org.springframework.security.oauth2.jwt.JwtValidators
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.OrgJwtVerificationService")
class OrgJwtVerificationService(
    private val providerRepository: OrgJwtProviderRepository
) {
    private val logger = LoggerFactory.getLogger(OrgJwtVerificationService::class.java)
    /**
     * Holds one decoder per provider id. A decoder built for an id is reused for later calls with
     * that id, and nothing here clears or rebuilds it.
     */
    private val decoderCache = ConcurrentHashMap<String, JwtDecoder>()

    fun hasEnabledProvider(orgId: String): Boolean = providerRepository.findEnabledByOrgId(orgId) != null

    /**
     * Returns the provider id, subject and trimmed identity value of a valid token. A missing
     * header, a missing provider, a decoding or validation error, or a blank identity value each
     * ends in JwtValidationException.
     */
    fun verifyBearerToken(orgId: String, authHeader: String?): VerificationResult {
        val token = extractBearerToken(authHeader) ?: failValidation("Missing or invalid bearer token header")
        val provider = providerRepository.findEnabledByOrgId(orgId)
            ?: failValidation("No enabled JWT providers configured for orgId=${orgId}")

        return try {
            val jwt = decodeToken(provider, token)
            // The claim is turned into a string and trimmed, so a non-string claim is used in its
            // toString form.
            val identityValue = jwt.claims[provider.identityClaim]?.toString()?.trim()

            if (identityValue.isNullOrBlank()) {
                failValidation("providerId=${provider.id} missing identity claim '${provider.identityClaim}' orgId=${orgId}")
            }

            VerificationResult(
                providerId = provider.id.toString(),
                subject = jwt.subject,
                identityClaim = provider.identityClaim,
                identityValue = identityValue
            )
        } catch (e: JwtException) {
            logger.warn("JWT verification failed for orgId=${orgId}", e)
            failValidation("providerId=${provider.id} jwt validation failed orgId=${orgId}")
        } catch (e: JwtValidationException) {
            // Rethrown as is, so a rejection raised inside the try, such as the blank-identity
            // check, is not reported again as a verifier error by the catch below.
            throw e
        } catch (e: Exception) {
            logger.warn("JWT verifier error for orgId={} providerId={}", orgId, provider.id, e)
            failValidation("providerId=${provider.id} verifier error orgId=${orgId}")
        }
    }

    fun verifyIdentity(orgId: String, authHeader: String?, license: License): VerificationResult {
        val result = verifyBearerToken(orgId, authHeader)
        // This is exact, case-sensitive string equality against the licensee, applied to the
        // already trimmed claim value.
        if (result.identityValue != license.licensee) {
            failValidation("providerId=${result.providerId} identity mismatch for claim '${result.identityClaim}' orgId=${orgId}")
        }

        return result
    }

    /**
     * computeIfAbsent builds the decoder atomically per key, so concurrent calls for one provider
     * share a single JWKS-backed decoder.
     */
    private fun decodeToken(provider: OrgJwtProvider, token: String): Jwt = decoderCache
        .computeIfAbsent(provider.id.toString()) { createDecoder(provider) }
        .decode(token)

    private fun createDecoder(provider: OrgJwtProvider): JwtDecoder {
        val decoder = NimbusJwtDecoder.withJwkSetUri(provider.jwksUrl)

        if (provider.allowedAlgorithms.isNotEmpty()) {
            // Replace the default algorithm set with the provider's allowed algorithms
            decoder.jwsAlgorithms {
                it.removeIf { true }
                it.addAll(provider.allowedAlgorithms)
            }
        }

        val baseDecoder = decoder.build()
        val jwtValidator = JwtValidators.createDefaultWithIssuer(provider.issuer)
        val timestampValidator = JwtTimestampValidator(Duration.ofSeconds(provider.clockSkewSeconds))
        val audienceValidator = audienceValidator(provider.audience)

        // Issuer checks run first, then the provider's clock-skew timestamp check, then the
        // audience check. The first result with errors is returned, so only one failure is
        // reported.
        baseDecoder.setJwtValidator { token ->
            val issuerResult = jwtValidator.validate(token)
            if (issuerResult.hasErrors()) return@setJwtValidator issuerResult

            val timestampResult = timestampValidator.validate(token)
            if (timestampResult.hasErrors()) return@setJwtValidator timestampResult

            audienceValidator.validate(token)
        }

        return baseDecoder
    }

    private fun audienceValidator(audience: String): OAuth2TokenValidator<Jwt> = OAuth2TokenValidator { token ->
        val audiences = token.audience
        // Passes only when the token's aud list contains the configured audience exactly. The
        // failure uses the same generic message as failValidation.
        if (audiences.contains(audience)) {
            OAuth2TokenValidatorResult.success()
        } else {
            OAuth2TokenValidatorResult.failure(OAuth2Error("invalid_token", JWT_2FA_FAILED_MESSAGE, null))
        }
    }

    /**
     * Accepts the Bearer scheme case-insensitively with one following space and trims the rest:
     * "bearer  abc " gives "abc", while "Bearer " or "Basic abc" give null.
     */
    private fun extractBearerToken(header: String?): String? {
        if (header.isNullOrBlank()) return null
        val prefix = "Bearer "
        if (!header.startsWith(prefix, ignoreCase = true)) return null
        return header.substring(prefix.length).trim().takeIf(String::isNotBlank)
    }

    /**
     * Returning Nothing lets callers use it after ?: in place of a value. The detailed reason goes
     * only to the log; callers see the constant message.
     */
    private fun failValidation(message: String): Nothing {
        logger.warn("[jwt-2fa] {}", message)
        throw JwtValidationException(JWT_2FA_FAILED_MESSAGE)
    }

    data class VerificationResult(
        val providerId: String,
        val subject: String?,
        val identityClaim: String,
        val identityValue: String
    )

    companion object {
        const val JWT_2FA_FAILED_MESSAGE = "JWT 2FA validation failed"
    }
}
