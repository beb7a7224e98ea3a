package io.ralraro.insights.backend.obfuscated

import java.util.UUID

/** Stable keys for services and specifications. */
object ServiceKeyBuilder {
    fun build(orgId: String, repoId: String, projectId: String): String = "$orgId:$repoId:$projectId"

    /** The same text always gives the same key. */
    fun buildKey(value: String): String = UUID.nameUUIDFromBytes(value.toByteArray()).toString()
}

object SpecificationKeyUtils {
    /** A spec path as it is keyed: forward slashes, without a leading "./" or "/". */
    fun toSpecificationKey(specification: String): String =
        specification.trim().replace('\\', '/').removePrefix("./").trimStart('/')
}
