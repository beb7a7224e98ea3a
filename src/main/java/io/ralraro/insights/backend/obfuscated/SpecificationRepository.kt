package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.time.LocalDateTime

/** Stores mapped central repos and looks up their specifications. */
@Repository
class SpecificationRepository(@PersistenceContext private val entityManager: EntityManager) {
    @Transactional
    fun saveCentralRepo(centralRepo: CentralRepo): CentralRepo {
        entityManager.persist(centralRepo)
        return centralRepo
    }

    /** The latest specification of the org whose path or id is the given name. */
    fun findByOrgAndName(orgId: String, specificationName: String): CentralRepoSpecification? =
        entityManager.createQuery(
            """
            SELECT s FROM CentralRepoSpecification s
            WHERE s.centralRepo.orgId = :orgId AND (s.specPath = :name OR s.specId = :name)
            ORDER BY s.centralRepo.buildTs DESC
            """, CentralRepoSpecification::class.java
        ).setParameter("orgId", orgId).setParameter("name", specificationName).setMaxResults(1).resultList.firstOrNull()

    /** How many distinct specifications the org's central repos held up to the time. */
    fun countEventsBefore(orgId: String, timestamp: LocalDateTime): Long =
        entityManager.createQuery(
            "SELECT COUNT(DISTINCT s.specId) FROM CentralRepoSpecification s WHERE s.centralRepo.orgId = :orgId AND s.centralRepo.buildTs <= :ts",
            java.lang.Long::class.java
        ).setParameter("orgId", orgId).setParameter("ts", timestamp).singleResult.toLong()
}
