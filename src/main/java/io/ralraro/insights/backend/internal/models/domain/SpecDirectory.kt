/*
 * Turns a flat list of central-repo specs into a folder tree that follows each spec's
 * slash-separated path. buildTree first pairs every spec with its snapshot, provided-operation
 * count and build flag. It then hands the split paths to build, which handles one folder level per
 * recursive call.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.service.SpecSnapshot
import io.ralraro.insights.backend.obfuscated.SpecListItem

/** A folder of a central repo's spec tree, holding its sub-folders and the specs in it. */
data class SpecDirectory(
    val name: String,
    val directories: List<SpecDirectory> = emptyList(),
    val specs: List<SpecDirectoryEntry> = emptyList(),
) {
    companion object {
        /**
         * A spec with no snapshot keeps a null snapshot, and a spec with no count gets 0. The root
         * directory has an empty name.
         */
        fun buildTree(
            specItems: List<SpecListItem>,
            serviceSpecSnapshots: Map<String, SpecSnapshot>,
            providedSpecOperationCounts: Map<String, Int>,
            specIdsWithBuilds: Set<String>,
        ): SpecDirectory {
            val entries = specItems.map {
                SpecDirectoryEntry(it, serviceSpecSnapshots[it.specId], providedSpecOperationCounts[it.specId] ?: 0, it.specId in specIdsWithBuilds)
            }
            // Example: specPath "a/b/x.yaml" splits to [a, b, x.yaml] and ends up two folders
            // deep, while "y.yaml" stays at the root.
            return build("", entries.map { it.spec.specPath.split('/') to it })
        }

        private fun build(name: String, entries: List<Pair<List<String>, SpecDirectoryEntry>>): SpecDirectory {
            // Entries with one segment left are specs of this folder, and the rest go down a
            // level. Sub-folders keep the order in which their names first appear, because groupBy
            // preserves insertion order.
            val (files, nested) = entries.partition { it.first.size <= 1 }
            return SpecDirectory(
                name = name,
                directories = nested.groupBy { it.first.first() }
                    .map { (folder, children) -> build(folder, children.map { it.first.drop(1) to it.second }) },
                specs = files.map { it.second },
            )
        }
    }
}

data class SpecDirectoryEntry(
    val spec: SpecListItem,
    val snapshot: SpecSnapshot?,
    val providedOperationCount: Int,
    val hasBuilds: Boolean,
)
