/*
 * JPA entity for one row of org_daily_stats_spec_summary, holding a per-organisation, per-date
 * snapshot of one spec. It stores operation counts next to the provider and consumer services
 * linked to that spec. Four service-ref lists and one combined services object pass through the
 * named attribute converters into JSON-typed columns. Every column except latestBuildTsConsidered
 * is declared non-null.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.obfuscated.OrgDailyStatsSpecSummaryServiceRefListConverter
import io.ralraro.insights.backend.obfuscated.OrgDailyStatsSpecSummaryServicesConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * The database assigns id on insert through IDENTITY, so the default 0 is held only until the
 * persistence provider writes back the generated key. As a data class, equals and hashCode compare
 * every constructor property, id included. materializedAt is filled from LocalDateTime.now() when
 * the object is built, in the JVM's default zone, not when it is saved. Counts default to 0 and
 * lists to empty, so a row built with only the org, date and spec fields records a spec with no
 * operations. Nothing here checks that the separate counts add up to totalOps.
 */
@Entity
@Table(name = "org_daily_stats_spec_summary")
data class OrgDailyStatsSpecSummary(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    var id: Long = 0,

    @Column(name = "org_id", nullable = false)
    val orgId: String,

    @Column(name = "date", nullable = false)
    val date: LocalDate,

    @Column(name = "spec_id", nullable = false)
    val specId: String,

    @Column(name = "spec_repo_url", nullable = false)
    val specRepoUrl: String,

    @Column(name = "spec_path", nullable = false)
    val specPath: String,

    @Column(name = "spec_type", nullable = false)
    val specType: String,

    @Column(name = "total_ops", nullable = false)
    val totalOps: Int = 0,

    @Column(name = "tested_ops", nullable = false)
    val testedOps: Int = 0,

    @Column(name = "mocked_ops", nullable = false)
    val mockedOps: Int = 0,

    @Column(name = "provider_only_ops", nullable = false)
    val providerOnlyOps: Int = 0,

    @Column(name = "consumer_only_ops", nullable = false)
    val consumerOnlyOps: Int = 0,

    @Column(name = "provider_consumer_ops", nullable = false)
    val providerConsumerOps: Int = 0,

    @Convert(converter = OrgDailyStatsSpecSummaryServiceRefListConverter::class)
    @Column(name = "providers_json", nullable = false, columnDefinition = "JSON")
    val providers: List<OrgDailyStatsSpecSummaryServiceRef> = emptyList(),

    @Convert(converter = OrgDailyStatsSpecSummaryServiceRefListConverter::class)
    @Column(name = "consumers_json", nullable = false, columnDefinition = "JSON")
    val consumers: List<OrgDailyStatsSpecSummaryServiceRef> = emptyList(),

    @Convert(converter = OrgDailyStatsSpecSummaryServiceRefListConverter::class)
    @Column(name = "providers_only_json", nullable = false, columnDefinition = "JSON")
    val providersOnly: List<OrgDailyStatsSpecSummaryServiceRef> = emptyList(),

    @Convert(converter = OrgDailyStatsSpecSummaryServiceRefListConverter::class)
    @Column(name = "consumers_only_json", nullable = false, columnDefinition = "JSON")
    val consumersOnly: List<OrgDailyStatsSpecSummaryServiceRef> = emptyList(),

    @Convert(converter = OrgDailyStatsSpecSummaryServicesConverter::class)
    @Column(name = "both_providers_and_consumers_json", nullable = false, columnDefinition = "JSON")
    val bothProvidersAndConsumers: OrgDailyStatsSpecSummaryServices = OrgDailyStatsSpecSummaryServices(),

    @Column(name = "latest_build_ts_considered")
    val latestBuildTsConsidered: LocalDateTime? = null,

    @Column(name = "materialized_at", nullable = false)
    val materializedAt: LocalDateTime = LocalDateTime.now()
)
