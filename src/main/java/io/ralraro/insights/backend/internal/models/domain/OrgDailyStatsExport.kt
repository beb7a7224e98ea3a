/*
 * Holds one organization's per-date operations export as raw CSV bytes, together with the latest
 * build timestamp considered and when the export was materialized.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Lob
import jakarta.persistence.Table

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Every property has a default, so the class can be built without arguments, with an empty CSV and
 * the current date and time; MEDIUMBLOB is a MySQL-style column type.
 */
@Entity
@Table(name = "org_daily_stats_operations_export")
class OrgDailyStatsExport(
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  var id: Long = 0,

  @Column(name = "org_id", nullable = false)
  var orgId: String = "",

  @Column(name = "date", nullable = false)
  var date: LocalDate = LocalDate.now(),

  @Lob
  @Column(name = "csv_content", nullable = false, columnDefinition = "MEDIUMBLOB")
  var csvContent: ByteArray = ByteArray(0),

  @Column(name = "latest_build_ts_considered")
  var latestBuildTsConsidered: LocalDateTime? = null,

  @Column(name = "materialized_at", nullable = false)
  var materializedAt: LocalDateTime = LocalDateTime.now(),
)
