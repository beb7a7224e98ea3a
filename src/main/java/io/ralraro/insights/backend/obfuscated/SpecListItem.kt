/*
 * A specification list entry, sorted case-insensitively by its path.
 */
package io.ralraro.insights.backend.obfuscated

data class SpecListItem(
    val specId: String,
    val specPath: String,
    val type: String,
) {
    fun sortKey(): String = specPath.lowercase()
}
