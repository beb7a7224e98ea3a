package io.ralraro.insights.backend.internal.models.domain

/** A submitted build of any kind: it has an id and a type. */
interface Build {
    val id: Long

    fun buildType(): BuildType
}

enum class ProcessingStatus { PENDING, COMPLETED, FAILED }

enum class ReportFormat { LEGACY, CTRF }
