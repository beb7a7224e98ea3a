/*
 * Maps a spec of type T to a location string. The default helpers join a repository URL and a spec
 * path through java.net.URI resolution.
 */
package io.ralraro.insights.backend.obfuscated

import java.net.URI

interface SpecPathResolver<T> {
    fun resolvePath(spec: T, sourceType: String? = null): String

    fun joinRepoPath(repoUrl: String, specPath: String): String {
        // The trailing slash makes URI resolution append to the last path segment instead of
        // replacing it.
        val normalizedRepo = if (repoUrl.endsWith("/")) repoUrl else "$repoUrl/"
        return resolveRelativeUri(normalizedRepo, specPath)
    }

    fun resolveRelativeUri(baseUri: String, relativePath: String): String {
        return URI(baseUri).resolve(toRelativeUri(relativePath)).toString()
    }
}

/** A spec path as a relative URI reference, its segments percent-encoded and any leading slash dropped. */
fun toRelativeUri(relativePath: String): URI = URI(null, null, relativePath.trimStart('/'), null)
