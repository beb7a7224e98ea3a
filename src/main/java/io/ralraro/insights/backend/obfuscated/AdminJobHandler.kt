/*
 * Dispatches an admin job type to the service that performs it.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.request.AdminJobType
import org.springframework.stereotype.Service

/** Runs the work behind each admin job type. */
@Service
class AdminJobHandler(private val demoOrgUserBackfillSeeder: DemoOrgUserBackfillSeeder) {
    /**
     * The when expression must cover every AdminJobType, so adding a type fails to compile until
     * it is handled here.
     */
    fun handleJob(jobType: AdminJobType) = when (jobType) {
        AdminJobType.DEMO_ORG_USER_BACKFILL -> demoOrgUserBackfillSeeder.runBackfill()
    }
}
