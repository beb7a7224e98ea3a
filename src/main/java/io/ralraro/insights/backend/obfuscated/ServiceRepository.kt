/*
 * Reads and writes Service rows and their specifications and operations through one EntityManager,
 * using JPQL for queries and native SQL for bulk deletes. Each service comes from one service
 * build, so upsert and the deletes key on the build id. The three native deletes must run
 * operations, then specifications, then service, because each finds its rows by joining through
 * the tables removed after it.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildSummary
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecSummary
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.time.LocalDateTime

/**
 * Services derived from service builds, one per build, with their specifications and operations.
 */
@Repository
class ServiceRepository(@PersistenceContext private val entityManager: EntityManager) {

    /** Replaces any service already derived from the same build and returns the new id. */
    @Transactional
    fun upsert(service: Service): Long {
        // Flushing sends the delete to the database before the insert, since within a single flush
        // a JPA provider may write the insert first.
        findServiceByBuildId(service.serviceBuildId)?.let { entityManager.remove(it) }
        entityManager.flush()
        entityManager.persist(service)
        // The second flush writes the insert so the generated id is assigned before it is
        // returned.
        entityManager.flush()
        return service.id
    }

    /**
     * Moves every other service of the repo to the given project, skips the excluded build's
     * service and returns the number of rows changed. As a bulk update it bypasses the persistence
     * context, so Service objects already loaded keep their old projectId.
     */
    @Transactional
    fun reassignProject(orgId: String, repoId: String, projectId: String, excludingServiceBuildId: Long): Int =
        entityManager.createQuery(
            "UPDATE Service s SET s.projectId = :projectId WHERE s.orgId = :orgId AND s.repoId = :repoId AND s.serviceBuildId <> :excluded"
        ).setParameter("projectId", projectId).setParameter("orgId", orgId).setParameter("repoId", repoId)
            .setParameter("excluded", excludingServiceBuildId).executeUpdate()

    /**
     * Returns null when no service came from the build. The query has no ORDER BY, so it relies on
     * there being one service per build.
     */
    fun findServiceByBuildId(serviceBuildId: Long): Service? =
        entityManager.createQuery("SELECT s FROM Service s WHERE s.serviceBuildId = :id", Service::class.java)
            .setParameter("id", serviceBuildId).resultList.firstOrNull()

    /**
     * The org condition means a service id from another org yields an empty list, and JOIN FETCH
     * loads each operation's specification in the same query.
     */
    fun findOperations(serviceId: Long, specId: String, orgId: String): List<ServiceSpecificationOperation> =
        entityManager.createQuery(
            """
            SELECT o FROM ServiceSpecificationOperation o JOIN FETCH o.specification sp
            WHERE sp.service.id = :serviceId AND sp.specId = :specId AND sp.service.orgId = :orgId
            """, ServiceSpecificationOperation::class.java
        ).setParameter("serviceId", serviceId).setParameter("specId", specId).setParameter("orgId", orgId).resultList

    /** The latest service of each repo and project of the org built at or before the time. */
    fun findLatestServices(orgId: String, timestamp: LocalDateTime): List<Service> =
        entityManager.createQuery(
            "SELECT s FROM Service s WHERE s.orgId = :orgId AND s.buildTs <= :ts ORDER BY s.buildTs DESC, s.id DESC", Service::class.java
        ).setParameter("orgId", orgId).setParameter("ts", timestamp).resultList
            .distinctBy { it.repoId to it.projectId }

    /**
     * Counts distinct builds, not rows, over a range closed at from and open at to: from 10:00 to
     * 11:00 counts a build at 10:00 but not one at 11:00.
     */
    fun countServicesBuiltBetween(orgId: String, from: LocalDateTime, to: LocalDateTime): Long =
        entityManager.createQuery(
            "SELECT COUNT(DISTINCT s.serviceBuildId) FROM Service s WHERE s.orgId = :orgId AND s.buildTs >= :from AND s.buildTs < :to", java.lang.Long::class.java
        ).setParameter("orgId", orgId).setParameter("from", from).setParameter("to", to).singleResult.toLong()

    /**
     * repo is compared with repoUrl, not the repo id, and results come newest first, capped at
     * limit.
     */
    fun findBuildSummaries(repo: String, orgId: String, limit: Int, branch: String): List<ServiceBuildSummary> =
        entityManager.createQuery(
            "SELECT s FROM Service s WHERE s.orgId = :orgId AND s.repoUrl = :repo AND s.branch = :branch ORDER BY s.buildTs DESC", Service::class.java
        ).setParameter("orgId", orgId).setParameter("repo", repo).setParameter("branch", branch)
            .setMaxResults(limit).resultList.map { service ->
                ServiceBuildSummary(
                    service.id, service.serviceBuildId, service.orgId, service.repoId, service.projectId, service.repoName,
                    service.displayName(), service.repoUrl, service.branch, service.ralraroConfigPath, service.buildTs,
                    service.specifications.map {
                        // Each spec summary repeats the owning service's id next to the spec's
                        // coverage figures, and the list is turned into a set.
                        ServiceSpecSummary(
                            service.id, it.specId, it.mode, it.apiCoverage, it.absoluteCoverage, it.coveredOperations,
                            it.totalOperationsWithFilters, it.operationsCount,
                        )
                    }.toSet(),
                )
            }

    /** Spec ids of the given type and mode that the service's branch built since the threshold. */
    fun findRecentBranches(serviceUrl: String, serviceBranch: String, specType: String, orgId: String, specMode: SpecMode, threshold: LocalDateTime): List<String> =
        entityManager.createQuery(
            """
            SELECT DISTINCT sp.specId FROM ServiceSpecification sp
            WHERE sp.service.orgId = :orgId AND sp.service.repoUrl = :url AND sp.service.branch = :branch
              AND lower(sp.specType) = lower(:type) AND sp.mode = :mode AND sp.service.buildTs >= :threshold
            """, String::class.java
        ).setParameter("orgId", orgId).setParameter("url", serviceUrl).setParameter("branch", serviceBranch)
            .setParameter("type", specType).setParameter("mode", specMode).setParameter("threshold", threshold).resultList

    /**
     * Uses the multi-table DELETE ... JOIN syntax. It is not filtered by org and does not touch
     * entities already loaded.
     */
    @Transactional
    fun deleteOperationsByBuildId(serviceBuildId: Long): Int =
        entityManager.createNativeQuery(
            """
            DELETE sso FROM service_specification_operation sso
            JOIN service_specification sp ON sp.id = sso.service_specification_id
            JOIN service s ON s.id = sp.service_id
            WHERE s.service_build_id = :id
            """
        ).setParameter("id", serviceBuildId).executeUpdate()

    /**
     * Runs between the other two deletes, because operations are found through these
     * specifications and these are found through the service row.
     */
    @Transactional
    fun deleteSpecificationsByBuildId(serviceBuildId: Long): Int =
        entityManager.createNativeQuery(
            "DELETE sp FROM service_specification sp JOIN service s ON s.id = sp.service_id WHERE s.service_build_id = :id"
        ).setParameter("id", serviceBuildId).executeUpdate()

    /**
     * Only this step checks orgId, so a build in another org deletes nothing here and returns 0.
     */
    @Transactional
    fun deleteServiceByBuildId(serviceBuildId: Long, orgId: String): Int =
        entityManager.createNativeQuery("DELETE FROM service WHERE service_build_id = :id AND org_id = :orgId")
            .setParameter("id", serviceBuildId).setParameter("orgId", orgId).executeUpdate()
}
