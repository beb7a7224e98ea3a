/*
 * Reads, for one org, one day and an optional branch, the central repos, services and BCC builds
 * as they stood at the end of that day, so that daily stats can be built from them. Every
 * date-bound query keeps only rows whose build timestamp falls before midnight at the start of the
 * next day, and a null branch switches the branch filter off. Callers can list the eligible orgs
 * and the earliest build date to decide which org and day pairs to process. For each pair they can
 * then fetch the latest snapshots, the latest build time and the flattened operations. Native SQL
 * rows come back as tuples and are mapped by hand into domain objects, and the class holds no
 * state beyond the injected EntityManager.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository
import java.sql.Date
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * The qualifier gives this bean a fixed name, so injection points can pick it explicitly. All
 * methods only read, so calling them in any order gives the same results for the same data.
 */
@Repository
@Qualifier("ralraro.OrgDailyStatsSnapshotRepository")
class OrgDailyStatsSnapshotRepository(
    @PersistenceContext private val entityManager: EntityManager,
) {
    /**
     * Returns org ids that have at least one central repo or service build before the end of date,
     * sorted ascending. The UNION already removes duplicates across the two tables, and DISTINCT
     * keeps the outer result unique as well.
     */
    fun findEligibleOrgIds(date: LocalDate, branch: String? = null): List<String> {
        val query = entityManager.createNativeQuery(
            """
            SELECT DISTINCT org_id
            FROM (
                SELECT cr.org_id
                FROM central_repo cr
                WHERE (:branch IS NULL OR cr.branch = :branch)
                  AND cr.build_ts < :endDateExclusive
                UNION
                SELECT s.org_id
                FROM service s
                WHERE (:branch IS NULL OR s.branch = :branch) 
                  AND s.build_ts < :endDateExclusive
            ) eligible_orgs
            ORDER BY org_id
            """.trimIndent()
        )
        // Binding null here makes ":branch IS NULL" true for every row, so orgs from all branches
        // are included.
        query.setParameter("branch", branch)
        // The bound is exclusive and falls at the start of the following day, so a build at 23:59
        // on date counts, while one at 00:00 the next day does not.
        query.setParameter("endDateExclusive", nextDayStart(date))
        @Suppress("UNCHECKED_CAST")
        val values = query.resultList as List<Any>
        // Only String values are kept, so a null org_id row, or a value the driver returns as
        // another type, is dropped rather than failing the cast.
        return values.filterIsInstance<String>()
    }

    /**
     * Each branch of the UNION ALL yields the calendar date (via DATE) of that table's earliest
     * build. The outer MIN ignores NULLs, so if only one table has rows for the branch, its date
     * wins. If neither has rows, the result is null.
     */
    fun findFirstBuildDate(branch: String? = null): LocalDate? {
        val query = entityManager.createNativeQuery(
                """
            SELECT MIN(first_build_date)
            FROM (
                SELECT DATE(MIN(cr.build_ts)) AS first_build_date
                FROM central_repo cr
                WHERE :branch IS NULL OR cr.branch = :branch
                UNION ALL
                SELECT DATE(MIN(s.build_ts)) AS first_build_date
                FROM service s
                WHERE :branch IS NULL OR s.branch = :branch
            ) eligible_builds
            """.trimIndent()
        )
        query.setParameter("branch", branch)
        // The cast expects the driver to return java.sql.Date for the DATE expression. A null
        // result maps to a null LocalDate through the safe call.
        return (query.singleResult as Date?)?.toLocalDate()
    }

    /**
     * Takes the newest timestamp among three sources: the latest central snapshot per repo, the
     * latest service snapshot per service, and the latest BCC build. This costs three queries.
     * Because each snapshot is already the newest row in its group, the maximum over them equals
     * the maximum over all matching rows.
     */
    fun findLatestBuildTs(
        date: LocalDate,
        orgId: String,
        branch: String? = null,
    ): LocalDateTime? {
        // central spec build ts
        val centralRepoTs = findCentralRepoSnapshots(date, orgId, branch).mapNotNull { it.buildTs }

        // latest service spec build ts
        val latestServiceTs = findServiceSnapshots(date, orgId, branch).mapNotNull { it.buildTs }

        // last build ts for BCC
        val lastBccBuildTs = findLastBccBuildTs(date, orgId, branch)

        // maxOrNull returns null when all three sources are empty, meaning the org had no build on
        // or before date for that branch.
        return (centralRepoTs + latestServiceTs + listOfNotNull(lastBccBuildTs)).maxOrNull()
    }

    /**
     * Unlike the other lookups, this uses JPQL over the BccBuildSpecification entity, so its field
     * names (branchName, buildTs) are entity properties, not column names.
     */
    fun findLastBccBuildTs(
        date: LocalDate,
        orgId: String,
        branch: String? = null,
    ): LocalDateTime? {
        // An aggregate max over zero rows yields a single null row, so singleResult returns null
        // rather than throwing when nothing matches.
        return entityManager.createQuery("""
            select max(bbs.buildTs)
            from BccBuildSpecification bbs
            where bbs.orgId = :orgId
              and (:branch is null or bbs.branchName = :branch)
              and bbs.buildTs < :endDateExclusive
        """.trimIndent(), LocalDateTime::class.java)
            .setParameter("orgId", orgId)
            .setParameter("branch", branch)
            .setParameter("endDateExclusive", nextDayStart(date))
            .singleResult
    }

    /**
     * Returns one row per repo of the org: its newest central_repo build before the end of date,
     * ordered by repo_id.
     */
    fun findCentralRepoSnapshots(
        date: LocalDate,
        orgId: String,
        branch: String? = null,
    ): List<CentralRepoSnapshot> {
        // ROW_NUMBER restarts for each (org_id, repo_id) and counts newest first, so rn = 1 is the
        // latest build. When two builds share a build_ts, the higher id wins. For example, ids 7
        // and 9 built at the same instant give id 9 rn = 1.
        val query = entityManager.createNativeQuery(
            """
            -- Similar shape: CentralRepoRepository.getAllSpecsForOrgAsOnGivenDate / findSnapshotEntriesAsOnGivenDate.
            WITH latest_cr AS (
                SELECT
                    cr.id AS central_repo_id,
                    cr.org_id,
                    cr.repo_id,
                    cr.build_ts,
                    ROW_NUMBER() OVER (
                        PARTITION BY cr.org_id, cr.repo_id
                        ORDER BY cr.build_ts DESC, cr.id DESC
                    ) AS rn
                FROM central_repo cr
                WHERE (:branch IS NULL OR cr.branch = :branch)
                  AND cr.org_id = :orgId
                  AND cr.build_ts < :endDateExclusive
            )
            SELECT
                org_id,
                repo_id,
                central_repo_id,
                build_ts
            FROM latest_cr
            WHERE rn = 1
            ORDER BY repo_id
            """.trimIndent(),
            jakarta.persistence.Tuple::class.java,
        )
        query.setParameter("branch", branch)
        query.setParameter("orgId", orgId)
        query.setParameter("endDateExclusive", nextDayStart(date))
        // filterIsInstance narrows the untyped resultList to Tuple without an unchecked cast.
        val results = query.resultList.filterIsInstance<jakarta.persistence.Tuple>()
        // The id is read as Number and then converted with toLong, so it works whether the driver
        // returns Integer, Long or BigInteger. build_ts is expected to be a java.sql.Timestamp.
        return results.map { tuple ->
            CentralRepoSnapshot(
                orgId = tuple.get("org_id") as String,
                repoId = tuple.get("repo_id") as String,
                id = (tuple.get("central_repo_id") as Number).toLong(),
                buildTs = (tuple.get("build_ts") as java.sql.Timestamp).toLocalDateTime(),
            )
        }
    }

    /**
     * Same approach as the central repo snapshots, but a service is identified by repo_id and
     * project_id together. Two projects in one repo therefore each get their own latest row.
     */
    fun findServiceSnapshots(
        date: LocalDate,
        orgId: String,
        branch: String? = null,
    ): List<LatestServiceSnapshot> {
        // Partitioning also by project_id means rn = 1 is chosen separately for each project. Ties
        // on build_ts again fall to the higher id.
        val query = entityManager.createNativeQuery(
            """
            -- Similar shape: ServiceRepository.getLatestServicesBeforeGivenDate.
            WITH latest_services AS (
                SELECT
                    s.id AS service_id,
                    s.org_id,
                    s.repo_id,
                    s.project_id,
                    s.build_ts,
                    ROW_NUMBER() OVER (
                        PARTITION BY s.org_id, s.repo_id, s.project_id
                        ORDER BY s.build_ts DESC, s.id DESC
                    ) AS rn
                FROM service s
                WHERE (:branch IS NULL OR s.branch = :branch)
                  AND s.org_id = :orgId
                  AND s.build_ts < :endDateExclusive
            )
            SELECT
                org_id,
                repo_id,
                project_id,
                service_id,
                build_ts
            FROM latest_services
            WHERE rn = 1
            ORDER BY repo_id, project_id
            """.trimIndent(),
            jakarta.persistence.Tuple::class.java,
        )
        query.setParameter("branch", branch)
        query.setParameter("orgId", orgId)
        query.setParameter("endDateExclusive", nextDayStart(date))
        val results = query.resultList.filterIsInstance<jakarta.persistence.Tuple>()
        // project_id is cast as non-null String, so a null project_id in a latest row would fail
        // here.
        return results.map { tuple ->
            LatestServiceSnapshot(
                orgId = tuple.get("org_id") as String,
                repoId = tuple.get("repo_id") as String,
                projectId = tuple.get("project_id") as String,
                serviceId = (tuple.get("service_id") as Number).toLong(),
                buildTs = (tuple.get("build_ts") as java.sql.Timestamp).toLocalDateTime(),
            )
        }
    }

    /**
     * Returns one entry per operation of every spec in each repo's latest central build. The inner
     * joins drop repos without specs and specs without operations. There is no ORDER BY, so row
     * order is left to the database.
     */
    fun findCentralRepoOperations(
        date: LocalDate,
        orgId: String,
        branch: String? = null,
    ): List<CentralRepoSpecificationOperation> {
        // Similar source data to CentralRepoRepository.getLatestCentralRepoSpecOperationsAsOnGivenDate,
        // but flattened for all-org daily materialization instead of one-org endpoint reads.
        val query = entityManager.createNativeQuery(
            """
            WITH latest_cr AS (
                -- Stats use the latest central snapshot for each repo, not every historical build.
                SELECT
                    cr.id,
                    cr.org_id,
                    cr.repo_id,
                    cr.repo_url,
                    cr.build_ts,
                    ROW_NUMBER() OVER (
                        PARTITION BY cr.org_id, cr.repo_id
                        ORDER BY cr.build_ts DESC, cr.id DESC
                    ) AS rn
                FROM central_repo cr
                WHERE (:branch IS NULL OR cr.branch = :branch)
                  AND cr.org_id = :orgId
                  AND cr.build_ts < :endDateExclusive
            )
            -- Similar source data to CentralRepoRepository.getLatestCentralRepoSpecOperationsAsOnGivenDate,
            -- but flattened for all-org daily materialization instead of one-org endpoint reads.
            SELECT
                lcr.org_id,
                lcr.repo_url,
                crs.spec_id,
                crs.spec_path,
                crs.type AS spec_type,
                crso.operation_key,
                crso.type as operation_type,
                crso.path,
                crso.method,
                crso.request_content_type,
                crso.response_code,
                crso.response_content_type,
                crso.async_operation,
                crso.async_channel,
                crso.async_action,
                crso.graphql_operation_type,
                crso.graphql_operation_name,
                crso.grpc_package_name,
                crso.grpc_service,
                crso.grpc_rpc
            FROM latest_cr lcr
            INNER JOIN central_repo_specification crs ON lcr.id = crs.central_repo_id
            INNER JOIN central_repo_specification_operation crso ON crso.central_repo_specification_id = crs.id
            WHERE lcr.rn = 1
            """.trimIndent(),
            jakarta.persistence.Tuple::class.java,
        )
        query.setParameter("branch", branch)
        query.setParameter("orgId", orgId)
        query.setParameter("endDateExclusive", nextDayStart(date))
        val results = query.resultList.filterIsInstance<jakarta.persistence.Tuple>()
        // Each row builds its own spec and repo objects, so operations of the same spec carry
        // equal but separate CentralRepoSpecification instances.
        return results.map { it.toCentralRepoOperation() }
    }

    /**
     * Returns one entry per operation of every spec in each service's latest build, together with
     * its usage count and coverage status. As with central repos, the inner joins skip services
     * with no specs or operations, and row order is unspecified.
     */
    fun findServiceOperations(
        date: LocalDate,
        orgId: String,
        branch: String? = null,
    ): List<ServiceSpecificationOperation> {
        // Similar source data to ServiceRepository.getLatestServicesBeforeGivenDate,
        // but flattened for all-org daily materialization instead of ServiceRow reconstruction.
        val query = entityManager.createNativeQuery(
            """
            WITH latest_service AS (
                -- Stats use the latest service snapshot for each logical service.
                SELECT
                    s.id AS service_id,
                    s.org_id,
                    s.repo_id,
                    s.project_id,
                    s.repo_name,
                    s.build_ts,
                    ROW_NUMBER() OVER (
                        PARTITION BY s.org_id, s.repo_id, s.project_id
                        ORDER BY s.build_ts DESC, s.id DESC
                    ) AS rn
                FROM service s
                WHERE (:branch IS NULL OR s.branch = :branch)
                  AND s.org_id = :orgId
                  AND s.build_ts < :endDateExclusive
            )

            -- Similar source data to ServiceRepository.getLatestServicesBeforeGivenDate,
            -- but flattened for all-org daily materialization instead of ServiceRow reconstruction.
            SELECT
                ls.org_id,
                ls.service_id,
                ls.repo_id,
                ls.project_id,
                ls.repo_name,
                sc.spec_id,
                sc.mode,
                sso.operation_key,
                -- openapi operation keys
                sso.type AS operation_type,
                sso.path,
                sso.method,
                sso.request_content_type,
                sso.response_code,
                sso.response_content_type,
                -- async operation keys
                sso.async_operation,
                sso.async_channel,
                sso.async_action,
                -- graphql operation keys
                sso.graphql_operation_type,
                sso.graphql_operation_name,
                -- grpc operation keys
                sso.grpc_package_name,
                sso.grpc_service,
                sso.grpc_rpc,
                --
                sso.count AS usage_count,
                sso.coverage_status
            FROM latest_service ls
            INNER JOIN service_specification sc
                ON sc.service_id = ls.service_id
            INNER JOIN service_specification_operation sso ON sso.service_specification_id = sc.id
            WHERE ls.rn = 1
            """.trimIndent(),
            jakarta.persistence.Tuple::class.java,
        )
        query.setParameter("branch", branch)
        query.setParameter("orgId", orgId)
        query.setParameter("endDateExclusive", nextDayStart(date))
        val results = query.resultList.filterIsInstance<jakarta.persistence.Tuple>()
        // Each row is mapped independently, so operations of one service get separate Service and
        // ServiceSpecification instances.
        return results.map { it.toServiceOperation() }
    }

    /**
     * Columns cast to plain String (ids, paths, spec type, repo_url) must be non-null, and a null
     * there throws ClassCastException. Columns cast to String? may be null, since only some of
     * them apply to each protocol.
     */
    private fun jakarta.persistence.Tuple.toCentralRepoOperation(): CentralRepoSpecificationOperation {
        val orgId = get("org_id") as String
        val specId = get("spec_id") as String
        val specPath = get("spec_path") as String
        val specType = get("spec_type") as String
        val repoUrl = get("repo_url") as String

        val spec = CentralRepoSpecification(
            specId = specId, specPath = specPath, type = specType,
            centralRepo = CentralRepo(orgId = orgId, repoUrl = repoUrl)
        )

        // response_code is read as a nullable Number and narrowed to Int, so an absent code stays
        // null instead of becoming 0.
        return CentralRepoSpecificationOperation(
            operationKey = get("operation_key") as String,
            type = get("operation_type") as String,
            path = get("path") as String?,
            method = get("method") as String?,
            requestContentType = get("request_content_type") as String?,
            responseCode = (get("response_code") as Number?)?.toInt(),
            responseContentType = get("response_content_type") as String?,
            asyncOperation = get("async_operation") as String?,
            asyncChannel = get("async_channel") as String?,
            asyncAction = get("async_action") as String?,
            graphqlOperationType = get("graphql_operation_type") as String?,
            graphqlOperationName = get("graphql_operation_name") as String?,
            grpcPackageName = get("grpc_package_name") as String?,
            grpcService = get("grpc_service") as String?,
            grpcRpc = get("grpc_rpc") as String?,
            specification = spec
        )
    }

    /**
     * Builds the service, the spec and the operation from one flattened row. Only the identifying
     * columns selected by the query are filled in on Service.
     */
    private fun jakarta.persistence.Tuple.toServiceOperation(): ServiceSpecificationOperation {
        val orgId = get("org_id") as String
        val specId = get("spec_id") as String
        // The raw mode text is passed to SpecMode.resolve together with 0 and the row's spec_id.
        // Any validation or fallback is up to resolve.
        val mode = SpecMode.resolve(get("mode") as String, 0, get("spec_id") as String)
        val serviceId = (get("service_id") as Number).toLong()
        val repoId = get("repo_id") as String
        val repoName = get("repo_name") as String
        val projectId = get("project_id") as String

        val service = Service(
            id = serviceId, orgId = orgId, repoId = repoId, repoName = repoName,
            projectId = projectId
        )
        val spec = ServiceSpecification(specId = specId, mode = mode, service = service)

        // usage_count is cast as non-null Number, so every row must carry a count. coverage_status
        // is optional.
        return ServiceSpecificationOperation(
            operationKey = get("operation_key") as String,
            type = get("operation_type") as String,
            path = get("path") as String?,
            method = get("method") as String?,
            requestContentType = get("request_content_type") as String?,
            responseCode = (get("response_code") as Number?)?.toInt(),
            responseContentType = get("response_content_type") as String?,
            asyncOperation = get("async_operation") as String?,
            asyncChannel = get("async_channel") as String?,
            asyncAction = get("async_action") as String?,
            graphqlOperationType = get("graphql_operation_type") as String?,
            graphqlOperationName = get("graphql_operation_name") as String?,
            grpcPackageName = get("grpc_package_name") as String?,
            grpcService = get("grpc_service") as String?,
            grpcRpc = get("grpc_rpc") as String?,
            count = (get("usage_count") as Number).toInt(),
            coverageStatus = get("coverage_status") as String?,
            specification = spec
        )
    }

    /**
     * LocalDate.plusDays handles month and year rollover, so the last day of a month bounds
     * correctly at the first day of the next.
     */
    private fun nextDayStart(date: LocalDate): LocalDateTime = date.plusDays(1).atStartOfDay()
}
