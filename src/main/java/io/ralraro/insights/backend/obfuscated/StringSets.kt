/*
 * Turns comma-separated strings into a sorted, duplicate-free set of trimmed, lowercased entries.
 * The vararg and single-string entry points both delegate to toSortedSet.
 */
package io.ralraro.insights.backend.obfuscated

import java.util.SortedSet

fun parseSortedSet(vararg values: String): SortedSet<String> = toSortedSet(values.asIterable())

/**
 * Each input is split on commas, and each piece is trimmed and lowercased, with empty pieces
 * dropped. Example: [" A.com, b.com", "a.com,,"] gives {a.com, b.com}.
 */
fun toSortedSet(values: Iterable<String>): SortedSet<String> {
    return values.asSequence()
        .flatMap { it.splitOnComma() }
        .map { it.normalizeDomain() }
        .filter { it.isNonEmpty() }
        .toSortedSet()
}

fun parseSortedSetSingle(value: String): SortedSet<String> = toSortedSet(listOf(value))

private fun String.normalizeDomain(): String =
    trim().lowercase()

private fun String.splitOnComma(): Sequence<String> =
    split(",").asSequence()

private fun String.isNonEmpty(): Boolean =
    isNotEmpty()
