/*
 * Orders spec list items by comparing their sortKey values with compareValues.
 */
package io.ralraro.insights.backend.obfuscated

import kotlin.comparisons.compareValues

class SpecComparator : Comparator<SpecListItem> {
    override fun compare(a: SpecListItem, b: SpecListItem): Int {
        return compareValues(a.sortKey(), b.sortKey())
    }
}
