/*
 * JPA entity mapping one row of bcc_build_specification: the spec, its repo, path, type and
 * branch, plus the report status and counts from one build. Constructor parameters only seed the
 * mutable properties, so callers can change any column after construction.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table

import java.time.LocalDateTime

/**
 * Many rows can point at one BccBuild through the bcc_build_id foreign key. Because that side is
 * fetched lazily, it loads only when first accessed.
 */
@Entity
@Table(name = "bcc_build_specification")
class BccBuildSpecification(
    id: Long = 0,
    orgId: String = "",
    specId: String = "",
    specRepoUrl: String = "",
    specPath: String = "",
    specType: String = "",
    branchName: String = "",
    buildTs: LocalDateTime = LocalDateTime.now(),
    reportStatus: String = "",
    ctrfTestsRun: Int = 0,
    breakingChanges: Int = 0,

    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "bcc_build_id") var bccBuild: BccBuild
){
    /**
     * The default of 0 marks an unsaved row. IDENTITY means the database assigns the real id on
     * insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = id

    @Column(name = "org_id") var orgId: String = orgId

    @Column(name = "spec_id") var specId: String = specId

    @Column(name = "spec_repo_url") var specRepoUrl: String = specRepoUrl

    @Column(name = "spec_path") var specPath: String = specPath

    @Column(name = "spec_type") var specType: String = specType

    @Column(name = "branch_name") var branchName: String = branchName

    /**
     * By default this is the local time when the object was built, stored without a zone.
     */
    @Column(name = "build_ts") var buildTs: LocalDateTime = buildTs

    @Column(name = "report_status") var reportStatus: String = reportStatus

    @Column(name = "ctrf_tests_run") var ctrfTestsRun: Int = ctrfTestsRun

    @Column(name = "breaking_changes") var breakingChanges: Int = breakingChanges
}
