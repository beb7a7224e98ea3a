/*
 * Stores each org's contracts overview as JSON in CacheEntryRepository under a key prefixed with
 * the running version. Writes serialize through the shared ObjectMapper and go to upsert or
 * upsertIfNewer with the stats time range. Reads return null when the entry or its JSON is missing
 * or parsing fails, so callers treat all three as a miss.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.dtos.response.contracts.ContractsOverviewResponse
import io.ralraro.insights.web.VersionInfo
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import java.time.LocalDateTime
import java.util.Date

@Service
@Qualifier("ralraro.ContractsOverviewCache")
class ContractsOverviewCache(
    private val cache: CacheEntryRepository,
    private val objectMapper: ObjectMapper
) {
    /**
     * Every key starts with this value, so entries written under a different version are not found
     * here.
     */
    val version = VersionInfo.version
    private val logger = LoggerFactory.getLogger(javaClass)

    fun findCached(orgId: String): ContractsOverviewResponse? {
        val entry = cache.findByCacheKey(cacheKey(orgId)) ?: return null
        val json = entry.valueJson ?: return null
        return json.deserialize { logDeserializationFailure(orgId, it) }
    }

    fun save(orgId: String, response: ContractsOverviewResponse, statsFromTs: LocalDateTime, statsToTs: LocalDateTime) {
        val key = cacheKey(orgId)
        val json = objectMapper.writeValueAsString(response)
        cache.upsert(key, json, statsFromTs, statsToTs)
    }

    fun overwrite(orgId: String, response: ContractsOverviewResponse, statsFromTs: LocalDateTime, statsToTs: LocalDateTime) {
        val key = cacheKey(orgId)
        val json = objectMapper.writeValueAsString(response)
        cache.upsertIfNewer(key, json, statsFromTs, statsToTs)
    }

    /**
     * For orgId o1 and version 2 the key is 2/contracts-overview/org/o1/latest-snapshot.
     */
    fun cacheKey(orgId: String): String = "$version/contracts-overview/org/$orgId/latest-snapshot"

    private fun String.deserialize(onFailure: (Throwable) -> Unit): ContractsOverviewResponse? {
        return runCatching {
            // The timing is logged only after readValue returns; on a failure the exception goes
            // to onFailure and getOrNull yields null.
            val start = Date()
            objectMapper.readValue(this, ContractsOverviewResponse::class.java).also {
                val end = Date()
                logger.info("Deserialized contracts overview cache in ${end.time - start.time}ms")
            }
        }.onFailure(onFailure).getOrNull()
    }

    private fun logDeserializationFailure(orgId: String, throwable: Throwable) {
        // Passing the throwable after the placeholder argument makes SLF4J log it with its stack
        // trace.
        logger.warn("Failed to deserialize contracts overview cache for orgId={}", orgId, throwable)
    }
}
