/*
 * Reads central-repo builds through JPQL queries on the entity manager. findCentralRepos is the
 * base read: it loads an org's builds up to a time and keeps the latest one per repo.
 * findOperationsByRepo and findSpecification build on that result. findLatestBuild queries on its
 * own, by repo URL and an optional branch, with no org or time filter.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.stereotype.Repository
import java.time.LocalDateTime

/**
 * Reads central repos as of a time: the latest build of each repo, its specifications and their
 * operations.
 */
@Repository
class CentralRepoStore(
    @PersistenceContext private val entityManager: EntityManager,
) {
    /**
     * Where a spec lives, as returned by findSpecification. The branch is nullable, as it is on
     * the build.
     */
    data class SpecificationLocation(val repoUrl: String, val branch: String?, val path: String, val type: String)

    /**
     * The result of findLatestBuild: the build time, the paths of the matched specs joined with
     * commas, and the sum of their operation counts.
     */
    data class LatestCentralRepoBuild(val ts: LocalDateTime, val specPath: String, val totalOperationsCount: Int)

    /** The project id type only selects services; central repos are read for every project. */
    fun findCentralRepos(orgId: String, timestamp: LocalDateTime, projectIdType: String?): List<CentralRepo> =
        entityManager.createQuery(
            "SELECT c FROM CentralRepo c WHERE c.orgId = :orgId AND c.buildTs <= :ts ORDER BY c.buildTs DESC, c.id DESC", CentralRepo::class.java
        ).setParameter("orgId", orgId).setParameter("ts", timestamp).resultList.distinctBy { it.repoId }

    /**
     * Despite the name, the map is keyed by spec id, not by repo. Specs that share an id across
     * repos have their operations merged into one set, so equal operations appear once.
     */
    fun findOperationsByRepo(orgId: String, timestamp: LocalDateTime, projectIdType: String?): Map<String, Set<CentralRepoSpecificationOperation>> =
        findCentralRepos(orgId, timestamp, projectIdType).flatMap { it.specifications }
            .groupBy { it.specId }.mapValues { (_, specs) -> specs.flatMap { it.operations }.toSet() }

    /**
     * Searches the latest builds as of now, newest build first, and returns the first repo that
     * has a spec with this id. Returns null when no repo has it.
     */
    fun findSpecification(orgId: String, specId: String): SpecificationLocation? =
        findCentralRepos(orgId, LocalDateTime.now(), null).firstNotNullOfOrNull { repo ->
            repo.specifications.firstOrNull { it.specId == specId }?.let { SpecificationLocation(repo.repoUrl, repo.branch, it.specPath, it.type) }
        }

    /** The latest build of the repo (on the branch, when given) and the operations of the given specs. */
    fun findLatestBuild(repo: String, specIds: List<String>, branch: String?): LatestCentralRepoBuild? {
        // A null branch matches every branch. setMaxResults(1) with the descending order returns
        // only the newest build, and the higher id wins when two builds share a timestamp. When no
        // build exists, the method returns null.
        val centralRepo = entityManager.createQuery(
            "SELECT c FROM CentralRepo c WHERE c.repoUrl = :repo AND (:branch IS NULL OR c.branch = :branch) ORDER BY c.buildTs DESC, c.id DESC",
            CentralRepo::class.java
        ).setParameter("repo", repo).setParameter("branch", branch).setMaxResults(1).resultList.firstOrNull() ?: return null
        // Spec ids that are not in this build are dropped without error.
        val specs = centralRepo.specifications.filter { it.specId in specIds }
        // For example, matched specs a.yaml with 3 operations and b.yaml with 5 give
        // "a.yaml,b.yaml" and 8. When no spec matches, the result is an empty string and 0.
        return LatestCentralRepoBuild(centralRepo.buildTs, specs.joinToString(",") { it.specPath }, specs.sumOf { it.operations.size })
    }
}
