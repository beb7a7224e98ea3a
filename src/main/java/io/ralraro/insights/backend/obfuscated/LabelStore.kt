/*
 * Records an org's labels in unique_labels with one batch insert. Duplicates in the input are
 * dropped first, and labels already stored are skipped by INSERT IGNORE.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Repository

/** The distinct usage labels seen per organization. */
@Repository
class LabelStore(private val jdbcTemplate: NamedParameterJdbcTemplate) {
    fun addLabels(orgId: String, labels: Collection<String>) {
        val distinct = labels.distinct()
        // Skips the database call entirely when there is nothing to insert.
        if (distinct.isEmpty()) return
        jdbcTemplate.batchUpdate(
            "INSERT IGNORE INTO unique_labels (org_id, label) VALUES (:orgId, :label)",
            distinct.map { mapOf("orgId" to orgId, "label" to it) }.toTypedArray(),
        )
    }
}
