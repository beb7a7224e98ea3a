package io.ralraro.insights.backend.internal.models.dtos

import io.ralraro.insights.backend.internal.models.dtos.request.AdminJobType

/** The data of an admin async job task: what to run and who asked for it. */
data class AdminAsyncJobPayload(val jobType: AdminJobType, val requestedBy: String)
