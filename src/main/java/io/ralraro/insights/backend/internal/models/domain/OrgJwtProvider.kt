package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Convert
import jakarta.persistence.Converter
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm
import java.util.UUID

/**
 * An organization's JWT issuer: tokens are checked against its JWKS, issuer, audience and
 * algorithms, and identityClaim names the claim that must equal a licence's licensee.
 */
@Entity
@Table(name = "org_jwt_provider")
class OrgJwtProvider(
    @Id
    val id: UUID = UUID.randomUUID(),
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    var enabled: Boolean = true,
    var jwksUrl: String,
    var issuer: String,
    var audience: String,
    var identityClaim: String = "email",
    @Convert(converter = SignatureAlgorithmListConverter::class)
    var allowedAlgorithms: List<SignatureAlgorithm> = emptyList(),
    var clockSkewSeconds: Long = 60,
)

/** Stores algorithm names comma-separated, for example "RS256,ES256". */
@Converter
class SignatureAlgorithmListConverter : AttributeConverter<List<SignatureAlgorithm>, String> {
    override fun convertToDatabaseColumn(attribute: List<SignatureAlgorithm>?): String = attribute.orEmpty().joinToString(",") { it.name }

    override fun convertToEntityAttribute(dbData: String?): List<SignatureAlgorithm> =
        dbData.orEmpty().split(",").filter { it.isNotBlank() }.mapNotNull { SignatureAlgorithm.from(it.trim()) }
}
