/*
 * Turns export rows into CSV text: a header line, then one line per row in the same column order.
 * Empty and null values become empty fields, and only fields that need it are quoted.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsExportRow
import org.springframework.stereotype.Component

/**
 * Writes export rows as RFC 4180 CSV with a header line; service name lists are joined with "; ".
 */
@Component
class OrgDailyStatsExportCsvWriter {
    fun toCsv(rows: List<OrgDailyStatsExportRow>): String = buildString {
        // The header has 19 columns, and they must stay in the same order as the values in each
        // row.
        appendLine(HEADER.joinToString(","))
        // Null values become empty fields, and the response code is written as text.
        rows.forEach { row ->
            appendLine(
                listOf(
                    row.repositoryUrl, row.specPath, row.specType, row.operationKey, row.path, row.method,
                    row.requestContentType, row.responseCode?.toString(), row.responseContentType, row.asyncOperation,
                    row.asyncChannel, row.asyncAction, row.graphQLOperationType, row.graphQLOperationName,
                    row.grpcPackageName, row.grpcServiceName, row.grpcRpcName,
                    row.teststubProviderServiceNames.joinToString("; "), row.teststubConsumerServiceNames.joinToString("; "),
                ).joinToString(",") { escape(it.orEmpty()) }
            )
        }
    }

    /**
     * Quotes any field that holds a comma, a quote, a CR or an LF, and doubles the inner quotes:
     * a"b,c becomes "a""b,c".
     */
    private fun escape(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"${value.replace("\"", "\"\"")}\"" else value

    companion object {
        /**
         * Providers and consumers are the last two columns, matching the joined service name
         * lists.
         */
        val HEADER = listOf(
            "repositoryUrl", "specPath", "specType", "operationKey", "path", "method", "requestContentType",
            "responseCode", "responseContentType", "asyncOperation", "asyncChannel", "asyncAction",
            "graphQLOperationType", "graphQLOperationName", "grpcPackageName", "grpcServiceName", "grpcRpcName",
            "providerServices", "consumerServices",
        )
    }
}
