package io.ralraro.insights.backend.internal.models.enums

/** Whether a service provides (is tested against) or consumes (stubs) a specification. */
enum class SpecMode {
    PROVIDE,
    CONSUME;

    companion object {
        fun resolve(modeName: String, serviceId: Long, specId: String): SpecMode =
            entries.firstOrNull { it.name.equals(modeName.trim(), ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown spec mode '$modeName' for service $serviceId, spec $specId")
    }
}
