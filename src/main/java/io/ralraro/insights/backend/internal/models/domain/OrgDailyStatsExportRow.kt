package io.ralraro.insights.backend.internal.models.domain

/** One central-repo operation of the daily operations export, with the services that test or stub it. */
data class OrgDailyStatsExportRow(
    val repositoryUrl: String,
    val specPath: String,
    val specType: String,
    val operationKey: String,
    val path: String?,
    val method: String?,
    val requestContentType: String?,
    val responseCode: Int?,
    val responseContentType: String?,
    val asyncOperation: String?,
    val asyncChannel: String?,
    val asyncAction: String?,
    val graphQLOperationType: String?,
    val graphQLOperationName: String?,
    val grpcPackageName: String?,
    val grpcServiceName: String?,
    val grpcRpcName: String?,
    val teststubProviderServiceNames: List<String>,
    val teststubConsumerServiceNames: List<String>,
)
