/*
 * Outcome of a build's backfill, stored by name in the status column.
 */
package io.ralraro.insights.backend.obfuscated

enum class BackfillStatus {
    COMPLETED,
    FAILED,
}
