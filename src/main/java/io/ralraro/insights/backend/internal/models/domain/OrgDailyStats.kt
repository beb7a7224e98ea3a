/*
 * Stores one row of per-organization, per-date operation counts in org_daily_stats, split into
 * tested, provider-only, provider-consumer, consumer-only and mocked, alongside the total
 * operations found in the central repo. The database assigns id on insert, orgId and date stay
 * fixed after construction, and the counts start at zero and can be updated in place.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * As a data class, equals and hashCode compare every constructor property, including the generated
 * id and the mutable counts, and materializedAt defaults to the time of construction.
 */
@Entity
@Table(name = "org_daily_stats")
data class OrgDailyStats(
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id", nullable = false)
  var id: Long = 0,

  @Column(name = "org_id", nullable = false)
  val orgId: String,

  @Column(name = "date", nullable = false)
  val date: LocalDate,

  @Column(name = "tested_operations_count", nullable = false)
  var testedOperationsCount: Int = 0,

  @Column(name = "provider_only_operations_count", nullable = false)
  var providerOnlyOperationsCount: Int = 0,

  @Column(name = "provider_consumer_operations_count", nullable = false)
  var providerConsumerOperationsCount: Int = 0,

  @Column(name = "consumer_only_operations_count", nullable = false)
  var consumerOnlyOperationsCount: Int = 0,

  @Column(name = "mocked_operations_count", nullable = false)
  var mockedOperationsCount: Int = 0,

  @Column(name = "total_operations_count_in_central_repo", nullable = false)
  var totalOperationsCountInCentralRepo: Int = 0,

  @Column(name = "latest_build_ts_considered")
  var latestBuildTsConsidered: LocalDateTime? = null,

  @Column(name = "materialized_at", nullable = false)
  var materializedAt: LocalDateTime = LocalDateTime.now(),
)
