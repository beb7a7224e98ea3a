/*
 * Maps the service_specification table, with one row per specification attached to a service. Each
 * row holds where the spec comes from, its type and protocol, stored coverage figures, and a mode
 * read and written through SpecModeConverter. Each specification belongs to one Service, which is
 * loaded lazily, and owns its operations, which are loaded eagerly. isTested and isStubbed are
 * derived from the mode.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.insights.backend.obfuscated.SpecModeConverter
import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.Table

/**
 * id stays 0 until the database assigns it on insert, and the coverage columns stay null until
 * they are filled. operationsCount maps to total_operations_in_spec. Because operations cascade
 * ALL, saving or removing a specification does the same to its ServiceSpecificationOperation rows,
 * and their specification field owns the foreign key.
 */
@Entity
@Table(name = "service_specification")
class ServiceSpecification(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "spec_id")
    var specId: String = "",

    @Column(name = "spec_source_type")
    var specSourceType: String = "",

    @Column(name = "spec_repo_url")
    var specRepoUrl: String? = null,

    @Column(name = "spec_branch")
    var specBranch: String? = null,

    @Column(name = "spec_path")
    var specPath: String = "",

    @Column(name = "spec_type")
    var specType: String = "",

    @Column(name = "protocol")
    var protocol: String = "",

    @Column(name = "api_coverage_percentage")
    var apiCoverage: Int? = null,

    @Column(name = "absolute_coverage_percentage")
    var absoluteCoverage: Int? = null,

    @Column(name = "covered_operations")
    var coveredOperations: Int? = null,

    @Column(name = "total_operations_with_filters")
    var totalOperationsWithFilters: Int? = null,

    @Column(name = "total_operations_in_spec")
    var operationsCount: Int? = null,

    @Column(name = "mode")
    @Convert(converter = SpecModeConverter::class)
    var mode: SpecMode,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    var service: Service,

    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, mappedBy = "specification")
    var operations: MutableSet<ServiceSpecificationOperation> = mutableSetOf()
) {

    /**
     * True only when the mode is PROVIDE.
     */
    val isTested: Boolean
        get() = mode == SpecMode.PROVIDE

    /**
     * True only when the mode is CONSUME, so any mode other than these two leaves both flags
     * false.
     */
    val isStubbed: Boolean
        get() = mode == SpecMode.CONSUME
}
