/*
 * Stores JSON cache values by key through a JPQL lookup, two native upserts that rely on a
 * duplicate key on cache_key, and a prefix-based bulk delete. No method declares a transaction, so
 * the writing queries need one from the caller because JPA executeUpdate requires it.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CacheEntry
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import java.time.LocalDateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.CacheEntryRepository")
open class CacheEntryRepository(
    @PersistenceContext
    private val entityManager: EntityManager,
) {
    /**
     * Uses resultList with firstOrNull, so a missing key gives null instead of the exception
     * getSingleResult would throw.
     */
    open fun findByCacheKey(cacheKey: String): CacheEntry? =
        entityManager
            .createQuery(
                //language=SQL
                """
                select c
                from CacheEntry c
                where c.cacheKey = :cacheKey
                """.trimIndent(),
                CacheEntry::class.java,
            ).setParameter("cacheKey", cacheKey)
            .resultList
            .firstOrNull()

    /**
     * Last-writer-wins upsert: an existing row for the key takes all three new values whatever its
     * snapshot_ts, and the result is the affected-row count reported by the driver.
     */
    open fun upsert(cacheKey: String, valueJson: String, snapshotTs: LocalDateTime, updatedAt: LocalDateTime): Int =
        entityManager
            .createNativeQuery(
                //language=SQL
                """
                insert into cache_entry (
                    cache_key,
                    value_json,
                    snapshot_ts,
                    updated_at
                ) values (
                    :cacheKey,
                    :valueJson,
                    :snapshotTs,
                    :updatedAt
                )
                on duplicate key update
                    value_json = values(value_json),
                    snapshot_ts = values(snapshot_ts),
                    updated_at = values(updated_at)
                """.trimIndent(),
            ).setParameter("cacheKey", cacheKey)
            .setParameter("valueJson", valueJson)
            .setParameter("snapshotTs", snapshotTs)
            .setParameter("updatedAt", updatedAt)
            .executeUpdate()

    /**
     * Keeps the stored row unless the incoming snapshot is at least as new. A stored 10:00 with an
     * incoming 09:00 stays unchanged, while an incoming 10:00 overwrites it. snapshot_ts is
     * assigned last because MySQL applies these assignments left to right; updating it first would
     * make the value_json and updated_at checks compare against the new snapshot and always pass.
     */
    open fun upsertIfNewer(cacheKey: String, valueJson: String, snapshotTs: LocalDateTime, updatedAt: LocalDateTime): Int =
        entityManager
            .createNativeQuery(
                //language=SQL
                """
                insert into cache_entry (
                    cache_key,
                    value_json,
                    snapshot_ts,
                    updated_at
                ) values (
                    :cacheKey,
                    :valueJson,
                    :snapshotTs,
                    :updatedAt
                )
                on duplicate key update
                    value_json = if(
                        snapshot_ts <= values(snapshot_ts),
                        values(value_json),
                        value_json
                    ),
                    updated_at = if(
                        snapshot_ts <= values(snapshot_ts),
                        values(updated_at),
                        updated_at
                    ),
                    snapshot_ts = if(
                        snapshot_ts <= values(snapshot_ts),
                        values(snapshot_ts),
                        snapshot_ts
                    )
                """.trimIndent(),
            ).setParameter("cacheKey", cacheKey)
            .setParameter("valueJson", valueJson)
            .setParameter("snapshotTs", snapshotTs)
            .setParameter("updatedAt", updatedAt)
            .executeUpdate()

    open fun deleteByKeyPrefix(cacheKeyPrefix: String): Int =
        entityManager
            .createQuery(
                //language=SQL
                """
                delete from CacheEntry c
                where c.cacheKey not like concat(:cacheKeyPrefix, '%')
                """.trimIndent(),
            ).setParameter("cacheKeyPrefix", cacheKeyPrefix)
            .executeUpdate()
}
