package io.ralraro.insights.backend.obfuscated

/**
 * Serializes report sections to JSON text with the application ObjectMapper.
 */
object JsonSerializer {
    fun serialize(value: Any?): String = JacksonConfig.getObjectMapper().writeValueAsString(value)

    fun serializeOrNull(value: Any?): String? = value?.let(::serialize)
}
