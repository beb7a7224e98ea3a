/*
 * Maps a central repo snapshot as three linked tables: a repo row owns its specifications, and
 * each specification owns its operations. Both one-to-many links cascade every operation and load
 * eagerly, so saving or loading a repo row saves or loads the whole tree. The child side holds the
 * foreign key through mappedBy, so each child must point back to its parent before it is saved.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import java.time.LocalDateTime

/** The specifications a central repo held at one build. */
@Entity
@Table(name = "central_repo")
class CentralRepo(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,
    var centralRepoBuildId: Long = 0,
    var orgId: String = "",
    var repoId: String = "",
    var repoUrl: String = "",
    var branch: String = "",
    var buildTs: LocalDateTime = LocalDateTime.now(),
    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, mappedBy = "centralRepo")
    var specifications: MutableSet<CentralRepoSpecification> = linkedSetOf(),
)

/**
 * Each specification keeps a lazy reference to its repo through central_repo_id. Its operations
 * start as an empty linked set, so while built in memory they keep the order in which they were
 * added.
 */
@Entity
@Table(name = "central_repo_specification")
class CentralRepoSpecification(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,
    var specId: String = "",
    var specPath: String = "",
    @Column(name = "type")
    var type: String = "",
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "central_repo_id")
    var centralRepo: CentralRepo,
    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, mappedBy = "specification")
    var operations: MutableSet<CentralRepoSpecificationOperation> = linkedSetOf(),
)

/**
 * Every operation field is handed to the SpecificationOperation constructor; only the lazy back
 * reference to the specification, joined on central_repo_specification_id, is declared here.
 */
@Entity
@Table(name = "central_repo_specification_operation")
class CentralRepoSpecificationOperation(
    operationKey: String = "",
    type: String = "",
    path: String? = null,
    method: String? = null,
    requestContentType: String? = null,
    responseCode: Int? = null,
    responseContentType: String? = null,
    asyncOperation: String? = null,
    asyncChannel: String? = null,
    asyncAction: String? = null,
    graphqlOperationType: String? = null,
    graphqlOperationName: String? = null,
    grpcPackageName: String? = null,
    grpcService: String? = null,
    grpcRpc: String? = null,
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "central_repo_specification_id")
    var specification: CentralRepoSpecification,
) : SpecificationOperation(
    operationKey, type, path, method, requestContentType, responseCode, responseContentType, asyncOperation,
    asyncChannel, asyncAction, graphqlOperationType, graphqlOperationName, grpcPackageName, grpcService, grpcRpc,
)
