/*
 * Mock usage for one specification: its source repo and branch, its stub usage report and
 * per-operation call counts.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.operations

import io.ralraro.insights.backend.internal.models.dtos.response.CtrfBuildData

data class MockServiceSpecificationOperation(
    val operationName: String,
    val path: String,
    val method: String,
    val responseCode: Int,
    val count: Int,
)

data class MockUsageResponse(
    val specId: String,
    val repoUrl: String?,
    val branch: String?,
    val path: String,
    val type: String,
    val stubUsageReport: CtrfBuildData? = null,
    val operations: List<MockServiceSpecificationOperation> = emptyList(),
) {
    companion object {
        /**
         * Returns a response with blank id, path and type, no repo data, and no report or
         * operations.
         */
        fun emptyLegacyBuildResponse() = MockUsageResponse(specId = "", repoUrl = null, branch = null, path = "", type = "")
    }
}
