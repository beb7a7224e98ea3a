package io.ralraro.insights.backend.internal.models.enums

/** Whether a service provides (is tested against) or consumes (stubs) a specification. */
enum class SpecMode(val value: String) {
    PROVIDE("provide"),
    CONSUME("consume");

    companion object {
        fun resolve(modeName: String, serviceId: Long, specId: String): SpecMode =
            entries.firstOrNull { it.value.equals(modeName.trim(), ignoreCase = true) || it.name.equals(modeName.trim(), ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown spec mode '$modeName' for service $serviceId, spec $specId")
    }
}
