/*
 * Value key of product, feature, protocol and an optional context UUID; two keys are equal when
 * all four match.
 */
package io.ralraro.insights.backend.obfuscated

import java.util.UUID

data class ProductFeatureProtocolContextKey(
    val product: String,
    val feature: String,
    val protocol: String = "unknown",
    val context: UUID? = null
)
