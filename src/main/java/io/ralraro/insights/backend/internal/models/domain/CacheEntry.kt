/*
 * Non-null JPA row that caches a JSON string under a key, with snapshot and update timestamps.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.LocalDateTime

@Entity
@Table(name = "cache_entry")
data class CacheEntry(
    @Id
    @Column(name = "cache_key", nullable = false, length = 768)
    val cacheKey: String,

    @Column(name = "value_json", nullable = false, columnDefinition = "longtext")
    val valueJson: String,

    @Column(name = "snapshot_ts", nullable = false)
    val snapshotTs: LocalDateTime,

    @Column(name = "updated_at", nullable = false)
    val updatedAt: LocalDateTime,
)
