/*
 * Handles BuildTestData rows through a raw EntityManager: lookup and bulk delete by service id,
 * insert or merge of a given entity, creation from parts, and a native delete by the service's
 * build id. Writing methods run in a transaction and the two saving ones flush at once, so
 * database errors surface inside the call rather than at commit.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BuildTestData
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import java.util.UUID
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Qualifier("ralraro.BuildTestDataRepository")
class BuildTestDataRepository(
    @PersistenceContext
    private val entityManager: EntityManager,
) {
    fun findByServiceId(serviceId: Long): MutableList<BuildTestData> =
        entityManager
            .createQuery(
                "SELECT btd FROM BuildTestData btd WHERE btd.serviceId = :serviceId",
                BuildTestData::class.java,
            ).setParameter("serviceId", serviceId)
            .resultList

    @Transactional
    fun save(data: BuildTestData): BuildTestData {
        // An id of 0 marks an entity not yet stored, so it is persisted; any other id is merged.
        if (data.id == 0L) {
            entityManager.persist(data)
        } else {
            entityManager.merge(data)
        }
        entityManager.flush()
        return data
    }

    @Transactional
    fun create(
        serviceId: Long,
        artifactId: String?,
        appImpactedSpecs: String?,
        buildNumber: String?,
        buildId: UUID?,
        jobResultTraceId: String,
    ): BuildTestData {
        // Id 0 marks this as new, and the two nulls fill constructor slots this method does not
        // take as parameters.
        val entity =
            BuildTestData(
                0,
                serviceId,
                artifactId,
                appImpactedSpecs,
                null,
                null,
                buildNumber,
                buildId,
                jobResultTraceId,
            )
        entityManager.persist(entity)
        entityManager.flush()
        return entity
    }

    /**
     * A bulk JPQL delete skips the persistence context, so BuildTestData entities already loaded
     * are not updated; returns the deleted row count.
     */
    @Transactional
    fun deleteByServiceId(serviceId: Long): Int =
        entityManager
            .createQuery(
                "DELETE FROM BuildTestData btd WHERE btd.serviceId = :serviceId",
            ).setParameter("serviceId", serviceId)
            .executeUpdate()

    /**
     * Native multi-table delete: rows are matched through service.service_build_id, not through
     * any column of build_test_data itself.
     */
    @Transactional
    fun deleteByBuildId(buildId: Long): Int =
        entityManager
            .createNativeQuery(
                //language=SQL
                """
                DELETE btd
                FROM build_test_data btd
                INNER JOIN service s
                    ON s.id = btd.service_id
                WHERE s.service_build_id = :buildId
                """.trimIndent(),
            ).setParameter("buildId", buildId)
            .executeUpdate()
}
