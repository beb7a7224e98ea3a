/*
 * Rebuilds the data of the organization named DEMO_ORG_NAME into a randomized demo data set. It
 * re-dates existing builds across a 180-day window, deletes most licenses along with audit events,
 * memberships and usage rows, and then creates new users, login events, licenses and usage dumps.
 * runBackfill is the only public entry point and runs every step in a fixed order, each inside its
 * own auditService.runInTransaction call. Past dates come from one weighting scheme:
 * randomDayOffset uses pickWeightedOffset to pick a week, favouring recent weeks, then picks a day
 * inside it, and randomBuildTimestamps, jitter and both randomPast helpers build on it. Progress
 * is reported in log lines and in queued emails at start, success and failure.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgUsageDump
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.EmptyAuditEventDetails
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.random.Random
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.dao.CannotAcquireLockException
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Component

/**
 * Spring component built from injected collaborators and four configured values: the user,
 * service-account and usage-row counts, each with a fallback after the colon in its property, and
 * the notification recipient, whose property has none. No field changes after construction except
 * the lazily computed password hash, and each run begins by deleting most of what earlier runs
 * created.
 */
@Component
@Qualifier("ralraro.DemoOrgUserBackfillSeeder")
class DemoOrgUserBackfillSeeder(
    private val organizationRepository: OrganizationRepository,
    private val organizationMembershipService: OrganizationService,
    private val userRepository: UserRepository,
    private val usageDumpRepository: OrgUsageDumpRepository,
    private val membershipRepository: OrgMembershipRepository,
    private val membershipHistoryRepository: OrgMembershipHistoryRepository,
    private val jdbcTemplate: NamedParameterJdbcTemplate,
    private val passwordEncoder: PasswordEncoder,
    private val licenseApprovalService: LicenseApprovalService,
    private val serviceAccountService: LicenseService,
    private val auditService: AuditService,
    private val notificationService: OutboundEmailService,
    @Value("\${ralraro.backfill.demo-org-users.count:200}")
    private val requestedUserCount: Int = 200,
    @Value("\${ralraro.backfill.demo-org-users.service-account-count:10}")
    private val requestedServiceAccountCount: Int = 10,
    @Value("\${ralraro.backfill.demo-org-users.usage-row-count:8000}")
    private val requestedUsageRowCount: Int = 20_000,
    @Value("\${mail.demo-org-backfill-notification-recipient}")
    private val notificationRecipient: String
) {
    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * Hashed on first use and reused afterwards, so every user this bean creates shares one
     * encoded password and the encoder runs once per instance. It is never computed when the
     * organization is missing, because runBackfill returns before the user loop.
     */
    private val encodedDemoPassword by lazy { passwordEncoder.encode(DEMO_BACKFILL_PASSWORD) }

    /**
     * Only logs when the organization is missing. Otherwise it sends a STARTED mail and cleans up
     * before seeding, so no cleanup step can delete what this run creates. Users are created
     * before login events and licenses because both read the membership list. Licenses come before
     * usage rows because usage rows pick random license ids. Resequencing runs last so it sees
     * every back-dated audit event. Any exception sends a FAILED mail with the stack trace and is
     * then rethrown.
     */
    fun runBackfill() {
        val organization = organizationRepository.findByName(DEMO_ORG_NAME)
        if (organization == null) {
            logger.info("Skipping demo-org user backfill because organization '{}' does not exist", DEMO_ORG_NAME)
            return
        }
        // Kept so that both the STARTED mail and the FAILED mail report the same start time.
        val startedAt = Instant.now()
        sendNotification(
            status = "STARTED",
            body = buildString {
                appendLine("Demo Org backfill started.")
                appendLine("Organization: ${organization.name} (${organization.id})")
                appendLine("Requested users: $requestedUserCount")
                appendLine("Requested service accounts: $requestedServiceAccountCount")
                appendLine("Requested usage rows: $requestedUsageRowCount")
                appendLine("Started at: $startedAt")
            }
        )
        // Only steps from here on are covered by the catch; a failure while sending the STARTED
        // mail above produces no FAILED mail.
        try {
            val orgId = organization.id
            // Builds are re-dated, not deleted; service builds and central repo builds are handled
            // in two separate runInTransaction calls.
            val shiftedServiceBuilds = auditService.runInTransaction { shiftServiceBuilds(orgId) }
            val shiftedCentralRepoBuilds = auditService.runInTransaction { shiftCentralRepoBuilds(orgId) }
            // Removes every license code of the organization and every license except
            // RETAINED_LICENSE_IDS; the returned counts are only logged.
            val licenseCleanup = auditService.runInTransaction { deleteLicenses(orgId) }
            logger.info(
                "Demo Org build/license cleanup completed: shiftedServiceBuilds={}, shiftedCentralRepoBuilds={}, licenseCodesRemoved={}, licensesRemoved={}, licensesRetained={}",
                shiftedServiceBuilds,
                shiftedCentralRepoBuilds,
                licenseCleanup.licenseCodesRemoved,
                licenseCleanup.licensesRemoved,
                licenseCleanup.licensesRetained
            )

            // Clears audit history and memberships; former members with no membership left are
            // deleted unless they hold a retained license.
            val cleanupResult = auditService.runInTransaction { cleanupMemberships(organization.id) }
            logger.info(
                "Demo Org cleanup completed: auditsRemoved={}, auditExportsRemoved={}, membershipsRemoved={}, usersDeleted={}, usersSkipped={}",
                cleanupResult.auditEventsRemoved,
                cleanupResult.auditExportsRemoved,
                cleanupResult.membershipsRemoved,
                cleanupResult.usersDeleted,
                cleanupResult.usersSkipped
            )
            // At least one user is always requested: a configured count of 0 or below becomes 1,
            // e.g. -5 → 1, while 200 stays 200.
            val desiredUserCount = requestedUserCount.coerceAtLeast(1)
            var created = 0
            // Each user gets its own runInTransaction call, and created counts only the calls
            // where createDemoUser returned true, that is, where the email was not already taken.
            for (email in randomUuidEmails(desiredUserCount)) {
                if (auditService.runInTransaction { createDemoUser(orgId, email, encodedDemoPassword) }) {
                    created++
                }
            }

            // Read after user creation so that login events choose from the new users as well as
            // any members left by cleanup; distinctBy keeps one entry per user id.
            val existingUsers = membershipRepository.findByOrgIdOrderedByCreated(orgId).map { it.user }.distinctBy { it.id }
            val loginEventsCreated = auditService.runInTransaction { seedLoginEvents(organization, existingUsers) }
            // seedDemoUsers reloads the membership list itself instead of reusing existingUsers.
            val seedResult = auditService.runInTransaction { seedDemoUsers(orgId) }
            // Must follow seedDemoUsers, because usage rows take their license ids from the
            // license table, which now holds the newly seeded licenses.
            val usageRowsInserted = auditService.runInTransaction { seedUsageDumps(orgId) }

            // Runs last, so every audit event written above with a back-dated instant is
            // renumbered in event_ts order.
            val resequencedAuditEvents = auditService.runInTransaction { resequenceAuditEvents(orgId) }
            logger.info(
                "Demo Org user backfill completed: usersCreated={} (requested={}), loginEventsCreated={}, regular(active/expired/revoked)={}/{}/{}, service(active/expired/revoked)={}/{}/{}, usageRowsInserted={}, resequencedAuditEvents={}",
                created,
                desiredUserCount,
                loginEventsCreated,
                seedResult.regularActiveLicensesCreated,
                seedResult.regularExpiredLicensesCreated,
                seedResult.regularRevokedLicensesCreated,
                seedResult.serviceAccountActiveLicensesCreated,
                seedResult.serviceAccountExpiredLicensesCreated,
                seedResult.serviceAccountRevokedLicensesCreated,
                usageRowsInserted,
                resequencedAuditEvents
            )
            sendNotification(
                status = "SUCCEEDED",
                body = buildString {
                    appendLine("Demo Org backfill completed successfully.")
                    appendLine("Organization: ${organization.name} (${organization.id})")
                    appendLine("Users created: $created / requested $desiredUserCount")
                    appendLine("Login events created: $loginEventsCreated")
                    appendLine(
                        "Regular licenses (active/expired/revoked): ${seedResult.regularActiveLicensesCreated}/${seedResult.regularExpiredLicensesCreated}/${seedResult.regularRevokedLicensesCreated}"
                    )
                    appendLine(
                        "Service licenses (active/expired/revoked): ${seedResult.serviceAccountActiveLicensesCreated}/${seedResult.serviceAccountExpiredLicensesCreated}/${seedResult.serviceAccountRevokedLicensesCreated}"
                    )
                    appendLine("Usage rows inserted: $usageRowsInserted")
                    appendLine("Audit events resequenced: $resequencedAuditEvents")
                    appendLine("Completed at: ${Instant.now()}")
                }
            )
        } catch (ex: Exception) {
            // Sent before rethrowing, so the caller still receives the original exception; the
            // error line falls back to the exception class name when the message is null.
            sendNotification(
                status = "FAILED",
                body = buildString {
                    appendLine("Demo Org backfill failed.")
                    appendLine("Organization: ${organization.name} (${organization.id})")
                    appendLine("Started at: $startedAt")
                    appendLine("Failed at: ${Instant.now()}")
                    appendLine("Error: ${ex.message ?: ex::class.java.name}")
                    appendLine()
                    appendLine("Stack trace:")
                    appendLine(ex.stackTraceToString())
                }
            )
            throw ex
        }
    }

    /**
     * Hands the text to notificationService.queueEmail and does nothing when the recipient is
     * blank, so a run with an empty or whitespace-only recipient sends no mail. The status word
     * changes only the subject; the body is the multi-line text built by the caller.
     */
    private fun sendNotification(status: String, body: String) {
        if (notificationRecipient.isBlank()) return
        notificationService.queueEmail(
            recipient = notificationRecipient,
            subject = "Demo Org Backfill $status",
            body = body
        )
    }

    /**
     * Renumbers event_seq for all of the organization's audit events in (event_ts, id) order,
     * starting 10001 above the table-wide maximum. Example: the table maximum is 5000 and the
     * organization has three events at 09:00, 08:00 and 10:00, which become 15002, 15001 and
     * 15003. Because that maximum includes the organization's own events, every new number is
     * higher than every current one. Returns the number of updated rows.
     */
    private fun resequenceAuditEvents(orgId: String): Int {
        val updated = jdbcTemplate.update(
            """
            UPDATE audit_event ae
            JOIN (
                SELECT
                    id,
                    (SELECT COALESCE(MAX(event_seq), 0) FROM audit_event) + 10000 +
                    ROW_NUMBER() OVER (ORDER BY event_ts ASC, id ASC) AS new_event_seq
                FROM audit_event
                WHERE org_id = :orgId
            ) ordered ON ordered.id = ae.id
            SET ae.event_seq = ordered.new_event_seq
            WHERE ae.org_id = :orgId
            """.trimIndent(),
            mapOf("orgId" to orgId)
        )
        logger.info("Resequencing audit events completed")
        return updated
    }

    /**
     * licensesRetained reports the size of RETAINED_LICENSE_IDS, not how many rows were actually
     * kept, so an id with no matching row still counts. That list has entries, so the NOT IN
     * clause always receives values.
     */
    private fun deleteLicenses(orgId: String): LicenseCleanupResult {
        val retainIds = RETAINED_LICENSE_IDS
        val deletedLicenseCodes = jdbcTemplate.update(
            "DELETE FROM license_code WHERE org_id = :orgId",
            mapOf("orgId" to orgId)
        )
        val deletedLicenses = jdbcTemplate.update(
            """
            DELETE FROM license
            WHERE org_id = :orgId
              AND id NOT IN (:retainIds)
            """.trimIndent(),
            mapOf(
                "orgId" to orgId,
                "retainIds" to retainIds
            )
        )
        return LicenseCleanupResult(
            licenseCodesRemoved = deletedLicenseCodes,
            licensesRemoved = deletedLicenses,
            licensesRetained = retainIds.size
        )
    }

    /**
     * Re-dates each service build of the organization, and the rows that hang off it, one build at
     * a time, and returns how many builds were found. Ids are read in ascending order and paired
     * with a shuffled list of random times, so id order says nothing about time order. Example: a
     * build at 10:00:00 might get a created and updated time of 10:02:15 and a processed time of
     * 10:00:40. Its service, specification and operation rows all take the processed time.
     */
    private fun shiftServiceBuilds(orgId: String): Int {
        val buildIds = jdbcTemplate.queryForList(
            "SELECT id FROM service_build WHERE org_id = :orgId ORDER BY id",
            mapOf("orgId" to orgId),
            Long::class.java
        )
        // With no builds there is nothing to re-date, and randomBuildTimestamps is never called.
        if (buildIds.isEmpty()) return 0
        val anchorTimes = randomBuildTimestamps(buildIds.size)
        buildIds.forEachIndexed { index, buildId ->
            val buildTs = anchorTimes[index]
            // The upper bound of nextLong is exclusive, so the created time falls 30..179 seconds
            // after the build and the processed time 30..59 seconds after it.
            val createdTs = buildTs.plusSeconds(Random.nextLong(30, 180))
            val processedAtTs = buildTs.plusSeconds(Random.nextLong(30, 60))
            jdbcTemplate.update(
                """
                UPDATE service_build
                SET build_ts = :buildTs,
                    created_ts = :createdTs,
                    updated_ts = :updatedTs,
                    processed_at_ts = :processedAtTs
                WHERE id = :buildId AND org_id = :orgId
                """.trimIndent(),
                mapOf(
                    "orgId" to orgId,
                    "buildId" to buildId,
                    "buildTs" to buildTs,
                    "createdTs" to createdTs,
                    "updatedTs" to createdTs,
                    "processedAtTs" to processedAtTs
                )
            )
            // Service rows are matched on service_build_id and take the processed time, so they
            // never predate their build.
            jdbcTemplate.update(
                """
                UPDATE service
                SET build_ts = :buildTs,
                    created_ts = :createdTs,
                    updated_ts = :updatedTs
                WHERE service_build_id = :buildId AND org_id = :orgId
                """.trimIndent(),
                mapOf(
                    "orgId" to orgId,
                    "buildId" to buildId,
                    "buildTs" to buildTs,
                    "createdTs" to processedAtTs,
                    "updatedTs" to processedAtTs
                )
            )
            // The join through service reaches the specifications of this build's services; the
            // org filter applies to the service row, not to the specification table.
            jdbcTemplate.update(
                """
                UPDATE service_specification ss
                INNER JOIN service s ON ss.service_id = s.id
                SET ss.created_ts = :createdTs,
                    ss.updated_ts = :updatedTs
                WHERE s.service_build_id = :buildId
                  AND s.org_id = :orgId
                """.trimIndent(),
                mapOf(
                    "orgId" to orgId,
                    "buildId" to buildId,
                    "createdTs" to processedAtTs,
                    "updatedTs" to processedAtTs
                )
            )
            // Goes two joins deep, from operation to specification to service, and filters on the
            // service's build id and org.
            jdbcTemplate.update(
                """
                UPDATE service_specification_operation sso
                INNER JOIN service_specification ss ON sso.service_specification_id = ss.id
                INNER JOIN service s ON ss.service_id = s.id
                SET sso.created_ts = :createdTs,
                    sso.updated_ts = :updatedTs
                WHERE s.service_build_id = :buildId
                  AND s.org_id = :orgId
                """.trimIndent(),
                mapOf(
                    "orgId" to orgId,
                    "buildId" to buildId,
                    "createdTs" to processedAtTs,
                    "updatedTs" to processedAtTs
                )
            )
        }
        return buildIds.size
    }

    /**
     * Applies the same re-dating as shiftServiceBuilds, with the same second offsets, to
     * central_repo_build and its central_repo, specification and operation rows. Its random times
     * are drawn independently of the service builds.
     */
    private fun shiftCentralRepoBuilds(orgId: String): Int {
        val buildIds = jdbcTemplate.queryForList(
            "SELECT id FROM central_repo_build WHERE org_id = :orgId ORDER BY id",
            mapOf("orgId" to orgId),
            Long::class.java
        )
        if (buildIds.isEmpty()) return 0
        val anchorTimes = randomBuildTimestamps(buildIds.size)
        buildIds.forEachIndexed { index, buildId ->
            val buildTs = anchorTimes[index]
            val createdTs = buildTs.plusSeconds(Random.nextLong(30, 180))
            val processedAtTs = buildTs.plusSeconds(Random.nextLong(30, 60))
            jdbcTemplate.update(
                """
                UPDATE central_repo_build
                SET build_ts = :buildTs,
                    created_ts = :createdTs,
                    updated_ts = :updatedTs,
                    processed_at_ts = :processedAtTs
                WHERE id = :buildId AND org_id = :orgId
                """.trimIndent(),
                mapOf(
                    "orgId" to orgId,
                    "buildId" to buildId,
                    "buildTs" to buildTs,
                    "createdTs" to createdTs,
                    "updatedTs" to createdTs,
                    "processedAtTs" to processedAtTs
                )
            )
            jdbcTemplate.update(
                """
                UPDATE central_repo
                SET build_ts = :buildTs
                    ,created_ts = :createdTs
                    ,updated_ts = :updatedTs
                WHERE central_repo_build_id = :buildId AND org_id = :orgId
                """.trimIndent(),
                mapOf(
                    "orgId" to orgId,
                    "buildId" to buildId,
                    "buildTs" to buildTs,
                    "createdTs" to processedAtTs,
                    "updatedTs" to processedAtTs
                )
            )
            jdbcTemplate.update(
                """
                UPDATE central_repo_specification crs
                INNER JOIN central_repo cr ON crs.central_repo_id = cr.id
                SET crs.created_ts = :createdTs,
                    crs.updated_ts = :updatedTs
                WHERE cr.central_repo_build_id = :buildId
                  AND cr.org_id = :orgId
                """.trimIndent(),
                mapOf(
                    "orgId" to orgId,
                    "buildId" to buildId,
                    "createdTs" to processedAtTs,
                    "updatedTs" to processedAtTs
                )
            )
            jdbcTemplate.update(
                """
                UPDATE central_repo_specification_operation crso
                INNER JOIN central_repo_specification crs ON crso.central_repo_specification_id = crs.id
                INNER JOIN central_repo cr ON crs.central_repo_id = cr.id
                SET crso.created_ts = :createdTs,
                    crso.updated_ts = :updatedTs
                WHERE cr.central_repo_build_id = :buildId
                  AND cr.org_id = :orgId
                """.trimIndent(),
                mapOf(
                    "orgId" to orgId,
                    "buildId" to buildId,
                    "createdTs" to processedAtTs,
                    "updatedTs" to processedAtTs
                )
            )
        }
        return buildIds.size
    }

    /**
     * Produces count UTC timestamps at minute precision within the last USAGE_WINDOW_DAYS days.
     * Each timestamp first gets a day offset from randomDayOffset and is tallied per day; it then
     * gets a random minute of that day, counted from midnight UTC. Example: count 3 with offsets
     * 0, 0 and 9 gives two times today and one nine days ago. The list is shuffled because
     * building it day by day leaves it in day order. A count of zero or less returns an empty
     * list.
     */
    private fun randomBuildTimestamps(count: Int): List<LocalDateTime> {
        if (count <= 0) return emptyList()
        val now = LocalDateTime.now(ZoneOffset.UTC)
        val today = now.truncatedTo(ChronoUnit.DAYS)
        // The index is the number of days ago, from 0 to 179.
        val counts = IntArray(USAGE_WINDOW_DAYS)
        repeat(count) {
            counts[randomDayOffset()]++
        }

        val timestamps = mutableListOf<LocalDateTime>()
        counts.forEachIndexed { dayOffset, generatedCount ->
            repeat(generatedCount) {
                timestamps.add(
                    today
                        .minusDays(dayOffset.toLong())
                        // Today's minute is drawn only from the minutes already passed.
                        .plusMinutes(Random.nextLong(0, if (dayOffset == 0) ChronoUnit.MINUTES.between(today, now) + 1 else 24 * 60L))
                        .truncatedTo(ChronoUnit.MINUTES)
                )
            }
        }

        return timestamps.shuffled()
    }

    /**
     * Deletes the organization's audit trail and memberships, then deletes member users that
     * nothing else keeps. Audit exports tied to the organization's events go first, then every
     * audit event except the two build-submission types. If the organization had no members, the
     * method stops there and reports only the audit count. Otherwise invite tokens, membership
     * history and memberships are removed. A user is then deleted only when they hold no retained
     * license and have no membership in any organization.
     */
    private fun cleanupMemberships(orgId: String): CleanupResult {
        val orgParams = mapOf("orgId" to orgId)

        // Captured before memberships are deleted; after that, nothing in this method can tell
        // which users belonged to the organization.
        val targetUserIds = jdbcTemplate.queryForList(
            """
            SELECT DISTINCT user_id
            FROM org_membership
            WHERE org_id = :orgId
            """.trimIndent(),
            orgParams,
            String::class.java
        )
        // Holders of retained licenses; these users are never deleted, even though their
        // membership in this organization is removed.
        val usersWithRetainedLicenses = jdbcTemplate.queryForList(
            """
            SELECT DISTINCT user_id
            FROM license
            WHERE org_id = :orgId
              AND id IN (:retainIds)
            """.trimIndent(),
            mapOf(
                "orgId" to orgId,
                "retainIds" to RETAINED_LICENSE_IDS
            ),
            String::class.java
        ).toSet()

        // Exports are matched to the organization through a join on audit_event, so this must run
        // before the events are deleted, or the exports could no longer be found.
        val auditExportsRemoved = jdbcTemplate.update(
            """
            DELETE ae
            FROM audit_event_export ae
            JOIN audit_event a ON a.id = ae.event_id
            WHERE a.org_id = :orgId
            """.trimIndent(),
            orgParams
        )
        val auditDeleteFilter = listOf(
            AuditEventType.BUILD_SUBMITTED_SERVICE, AuditEventType.BUILD_SUBMITTED_CENTRAL_REPO
        )
        // The enum names are bound into NOT IN, so every other event type is deleted, including
        // login and user events written by earlier runs.
        val auditEventsRemoved = jdbcTemplate.update(
            "DELETE FROM audit_event WHERE org_id = :orgId and event_type not in (:eventType)",
            mapOf(
                "orgId" to orgId,
                "eventType" to auditDeleteFilter.map { it.name }
            )
        )
        // With no members there is nothing more to delete, and invite tokens are left in place on
        // this path.
        if (targetUserIds.isEmpty()) {
            return CleanupResult(
                membershipsRemoved = 0,
                usersDeleted = 0,
                usersSkipped = 0,
                auditExportsRemoved = auditExportsRemoved,
                auditEventsRemoved = auditEventsRemoved
            )
        }

        jdbcTemplate.update(
            "DELETE FROM org_invite_token WHERE org_id = :orgId",
            orgParams
        )
        jdbcTemplate.update(
            """
            DELETE FROM org_membership_history
            WHERE org_id = :orgId
              AND user_id IN (:userIds)
            """.trimIndent(),
            mapOf(
                "orgId" to orgId,
                "userIds" to targetUserIds
            )
        )
        // Must run before the query below, whose NOT EXISTS check depends on these memberships
        // already being gone.
        val membershipsRemoved = jdbcTemplate.update(
            """
            DELETE FROM org_membership
            WHERE org_id = :orgId
              AND user_id IN (:userIds)
            """.trimIndent(),
            mapOf(
                "orgId" to orgId,
                "userIds" to targetUserIds
            )
        )

        // An empty IN list is not valid SQL, so a placeholder id stands in when no user must be preserved
        val preservedLicenseUserIds = if (usersWithRetainedLicenses.isEmpty()) listOf("__none__") else usersWithRetainedLicenses
        // The NOT EXISTS check is not limited to this organization, so a user who still belongs to
        // another organization is kept. Example: 210 former members, of whom 3 hold retained
        // licenses and 2 belong elsewhere, gives 205 deleted and 5 counted as skipped.
        val deletableUserIds = jdbcTemplate.queryForList(
            """
            SELECT u.id
            FROM user u
            WHERE u.id IN (:userIds)
              AND u.id NOT IN (:preservedLicenseUserIds)
              AND NOT EXISTS (
                  SELECT 1
                  FROM org_membership om
                  WHERE om.user_id = u.id
              )
            """.trimIndent(),
            mapOf(
                "userIds" to targetUserIds,
                "preservedLicenseUserIds" to preservedLicenseUserIds
            ),
            String::class.java
        )

        // Guarded because an empty IN list is not valid SQL. A user's reset tokens are deleted
        // before the user row itself.
        if (deletableUserIds.isNotEmpty()) {
            jdbcTemplate.update(
                "DELETE FROM password_reset_token WHERE user_id IN (:userIds)",
                mapOf("userIds" to deletableUserIds)
            )
            jdbcTemplate.update(
                "DELETE FROM user WHERE id IN (:userIds)",
                mapOf("userIds" to deletableUserIds)
            )
        }

        return CleanupResult(
            membershipsRemoved = membershipsRemoved,
            usersDeleted = deletableUserIds.size,
            usersSkipped = targetUserIds.size - deletableUserIds.size,
            auditExportsRemoved = auditExportsRemoved,
            auditEventsRemoved = auditEventsRemoved
        )
    }

    /**
     * Counters returned by cleanupMemberships; runBackfill only logs them.
     */
    private data class CleanupResult(
        val membershipsRemoved: Int,
        val usersDeleted: Int,
        val usersSkipped: Int,
        val auditExportsRemoved: Int = 0,
        val auditEventsRemoved: Int = 0
    )

    /**
     * Counters returned by deleteLicenses; runBackfill only logs them.
     */
    private data class LicenseCleanupResult(
        val licenseCodesRemoved: Int,
        val licensesRemoved: Int,
        val licensesRetained: Int
    )

    /**
     * Per-category counts from seedDemoUsers. All default to 0, which is what an organization
     * without members reports.
     */
    private data class LicenseSeedResult(
        val regularActiveLicensesCreated: Int = 0,
        val regularExpiredLicensesCreated: Int = 0,
        val regularRevokedLicensesCreated: Int = 0,
        val serviceAccountActiveLicensesCreated: Int = 0,
        val serviceAccountExpiredLicensesCreated: Int = 0,
        val serviceAccountRevokedLicensesCreated: Int = 0
    )

    /**
     * Issues a license to every current member, creates service-account licenses, then adds older
     * and revoked ones. With 205 members and the default 10 service accounts: 205 regular
     * licenses, 10 service licenses, 20 more regular licenses issued at least 95 days back, max(1,
     * 10/4) = 2 older service licenses, 20 users given a new license that is then revoked, and
     * max(1, 10/5) = 2 service licenses created and then revoked. Because of coerceAtLeast(1), a
     * count of 0 still yields one older and one revoked service license.
     */
    private fun seedDemoUsers(orgId: String): LicenseSeedResult {
        val memberships = membershipRepository.findByOrgIdOrderedByCreated(orgId).map { it.user }.distinctBy { it.id }
        /**
         * With no members nothing is created, and every counter is 0.
         */
        if (memberships.isEmpty()) {
            return LicenseSeedResult()
        }
        /**
         * Each license is issued at least one day back, because randomPastDateTime defaults to
         * minDaysAgo = 1.
         */
        memberships.forEach { user ->
            issueLicense(orgId, user, randomPastDateTime())
        }
        /**
         * The first member without that email creates and revokes every service-account license;
         * if no such member exists, the first member is used.
         */
        val serviceAccountCreator = memberships.firstOrNull { it.email != "admin@vendor.example" } ?: memberships.first()

        /**
         * A negative configured count becomes 0 here, unlike the user count, which is raised to 1.
         */
        val serviceCount = requestedServiceAccountCount.coerceAtLeast(0)
        repeat(serviceCount) { index ->
            serviceAccountService.createServiceAccountLicense(
                orgId = orgId,
                creator = serviceAccountCreator,
                code = "svc-demo-org-${index + 1}",
                tags = listOf("demo-org", "service-account"),
                at = randomPastDateTime()
            )
        }

        /**
         * About a tenth of the members, and at least one: 9 members gives 1 and 205 gives 20. This
         * sample is drawn independently of the revoked sample below, so a user can end up in both.
         */
        val expiredRegularUsers = memberships.shuffled().take((memberships.size / 10).coerceAtLeast(1))
        /**
         * randomPastDateTime(95) places the issue date at least 95 days back, and these licenses
         * are counted as expired.
         */
        expiredRegularUsers.forEach { user ->
            issueLicense(orgId, user, randomPastDateTime(95))
        }
        /**
         * A quarter of the service-account count, and at least one: 10 gives 2 and 3 gives 1.
         */
        val expiredServiceAccountCount = (serviceCount / 4).coerceAtLeast(1)
        repeat(expiredServiceAccountCount) { index ->
            serviceAccountService.createServiceAccountLicense(
                orgId = orgId,
                creator = serviceAccountCreator,
                code = "svc-demo-org-expired-${index + 1}",
                tags = listOf("demo-org", "service-account", "expired"),
                at = randomPastDateTime(95)
            )
        }
        /**
         * A fresh shuffle with the same size rule. Each chosen user first gets a new license, and
         * the revoke call below targets these users by id.
         */
        val revokedRegularUsers = memberships.shuffled().take((memberships.size / 10).coerceAtLeast(1))
        revokedRegularUsers.forEach { user ->
            issueLicense(orgId, user, randomPastDateTime())
        }
        val revokedRegularUserIds = revokedRegularUsers.map { it.id }
        /**
         * This counter is the size of the list revokeUserLicenses returns, not the number of users
         * chosen.
         */
        val revokedRegularCount = serviceAccountService.revokeUserLicenses(
            orgId = orgId,
            revoker = serviceAccountCreator,
            userIds = revokedRegularUserIds,
            at = DateTime.now()
        ).size
        /**
         * A fifth of the service-account count, and at least one: 10 gives 2.
         */
        val serviceAccountsToRevoke = (serviceCount / 5).coerceAtLeast(1)
        /**
         * The licenses are created one by one and their ids collected, so that all of them can be
         * revoked in one call.
         */
        val revokedServiceAccountIds = buildList {
            repeat(serviceAccountsToRevoke) { index ->
                val license = serviceAccountService.createServiceAccountLicense(
                    orgId = orgId,
                    creator = serviceAccountCreator,
                    code = "svc-demo-org-revoked-${index + 1}",
                    tags = listOf("demo-org", "service-account", "revoked"),
                    at = randomPastDateTime()
                )
                add(license.id)
            }
        }
        val revokedServiceAccounts = serviceAccountService.revokeLicenses(
            orgId = orgId,
            revoker = serviceAccountCreator,
            licenseIds = revokedServiceAccountIds,
            at = DateTime.now()
        )
        /**
         * Only returned licenses whose status is REVOKED are counted.
         */
        val revokedServiceAccountCount = revokedServiceAccounts.count { it.status == LicenseService.Status.REVOKED }

        /**
         * serviceAccountActiveLicensesCreated is serviceCount itself, the number of create calls
         * made in the first service loop.
         */
        return LicenseSeedResult(
            regularActiveLicensesCreated = memberships.size,
            regularExpiredLicensesCreated = expiredRegularUsers.size,
            regularRevokedLicensesCreated = revokedRegularCount,
            serviceAccountActiveLicensesCreated = serviceCount,
            serviceAccountExpiredLicensesCreated = expiredServiceAccountCount,
            serviceAccountRevokedLicensesCreated = revokedServiceAccountCount
        )
    }

    /**
     * Creates a license request under a fresh code with issuedAt as the token time, then approves
     * it by that same code ten seconds later from the loopback address. The code is what links the
     * request to the approval, which is why it must not already be in use.
     */
    private fun issueLicense(orgId: String, user: User, issuedAt: DateTime, tags: List<String> = emptyList()) {
        val code = generateApprovalCode()
        licenseApprovalService.createLicenseRequest(user = user, orgId = orgId, code = code, userInputtedTags = tags, tokenGeneratedInstant = issuedAt)
        val approvedAt = issuedAt.plusSeconds(10)
        licenseApprovalService.approveLicenseRequest(
            code = code,
            approverIpAddress = "127.0.0.1",
            at = approvedAt
        )
    }

    /**
     * Draws 6 characters uniformly from 36 letters and digits, giving 36^6 = 2,176,782,336
     * possible codes, and returns the first code that isCodeInUse reports as free. After 25 taken
     * codes in a row it throws IllegalStateException, which propagates out of issueLicense.
     */
    private fun generateApprovalCode(): String {
        repeat(25) {
            val code = buildString(6) {
                repeat(6) {
                    append(ALPHANUMERIC_CHARS.random(Random))
                }
            }
            if (!licenseApprovalService.isCodeInUse(code)) {
                return code
            }
        }
        throw IllegalStateException("Unable to generate unique license approval code after retries")
    }

    /**
     * Returns false, changing nothing, when the email already belongs to a user. Otherwise it
     * saves the user with verifiedAt at a random past instant from jitter and createdTs one day
     * after that. It then adds a USER membership and overwrites the times that the membership and
     * its first history row received with the same instant. Finally it writes two audit events.
     * Example: if jitter gives 40 days ago, verifiedAt is 40 days ago and createdTs is 39 days
     * ago.
     */
    private fun createDemoUser(orgId: String, email: String, encodedPassword: String): Boolean {
        if (userRepository.findByEmail(email) != null) return false
        val organization = organizationMembershipService.getById(orgId)
        val createdAt = jitter()
        val user = userRepository.save(
                User(
                    email = email,
                    encodedPassword = encodedPassword,
                    verifiedAt = DateTime(createdAt.toEpochMilli()),
                    createdTs = DateTime(createdAt.plus(1, ChronoUnit.DAYS).toEpochMilli())
                )
        )
        organizationMembershipService.addMember(user, organization, Role.USER)
        // membershipFor can return null, in which case the membership keeps the time it was given;
        // a missing history row below is skipped the same way.
        user.membershipFor(organization.id)?.let { membership ->
            membership.createdTs = createdAt
            membershipRepository.save(membership)
        }
        membershipHistoryRepository.findActiveByOrgIdAndUserId(organization.id, user.id).firstOrNull()?.let { history ->
            history.startedTs = createdAt
            history.createdTs = createdAt
            membershipHistoryRepository.save(history)
        }
        writeUserAuditEvents(organization, user, createdAt)

        return true
    }

    /**
     * First deletes all of the organization's usage data, with deadlock retries, so even a
     * requested count of 0 still clears the usage tables. It then builds the requested number of
     * OrgUsageDump rows in memory, each with a random protocol, feature, product, labels,
     * environment and timestamp, and saves them in a single saveAll call. The property's fallback
     * is 8000 rows. Returns the number of rows passed to saveAll.
     */
    private fun seedUsageDumps(orgId: String): Int {
        runUsageCleanupWithRetry(orgId)
        val requested = requestedUsageRowCount.coerceAtLeast(0)
        if (requested == 0) return 0
        // Read after seedDemoUsers has run, so these are the licenses it created plus any retained
        // ones.
        val licenseIds = jdbcTemplate.queryForList(
            "SELECT id FROM license WHERE org_id = :orgId",
            mapOf("orgId" to orgId),
            UUID::class.java
        )
        logger.info("Backfilling usage database dump for org $orgId.")
        val products = listOf(
            RalraroProtocol.HTTP,
            RalraroProtocol.KAFKA,
            RalraroProtocol.GRPC,
            RalraroProtocol.SOAP,
            RalraroProtocol.WEB_SOCKET,
            RalraroProtocol.MQTT,
        )
        // Pre-generate one timestamp per usage row
        val timestamps = randomLoginTimestamps(requested)
        val entities = mutableListOf<OrgUsageDump>()
        repeat(requested) { index ->
            val ralraroProtocol = products.random(Random)
            // Labels always include demo-org. labelsHash below is computed from this same sorted
            // set, so the stored labels and their hash match.
            val labels = toSortedSet(pickTags())
            val name = randomFeatureName()
            // Product and source names depend on the protocol's string form.
            val productName = pickProductName(ralraroProtocol.toString())
            val eventTs = timestamps[index]
            // A duration of 400..599 ms.
            val durationMs = Random.nextLong(400, 600)
            // cliVersion ranges from 1.0.0 to 1.14.19. The first octet of the IP is 1..254 and the
            // others 0..254. When any license exists, about 75% of rows get a random license id
            // and the rest get null.
            val entity = OrgUsageDump(
                    orgId = orgId,
                    name = name,
                    productName = productName,
                    eventTs = eventTs,
                    durationMs = durationMs,
                    labels = labels,
                    sourceName = pickSourceName(ralraroProtocol.toString()),
                    cliVersion = "1.${Random.nextInt(0, 15)}.${Random.nextInt(0, 20)}",
                    machineIpAddress = "${Random.nextInt(1, 255)}.${Random.nextInt(0, 255)}.${Random.nextInt(0, 255)}.${Random.nextInt(0, 255)}",
                    licenseId = if (licenseIds.isNotEmpty() && Random.nextInt(100) < 75) licenseIds.random(Random) else null,
                    secretCipherId = UUID.randomUUID(),
                    productOs = listOf("Linux", "Mac OS X", "Windows").random(Random),
                    productOsVersion = listOf("14", "13", "12", "11", "10").random(Random),
                    arch = listOf("x86_64", "aarch64").random(Random),
                    javaVersion = listOf("17", "21").random(Random),
                    javaVendor = listOf("Temurin", "Oracle", "Amazon").random(Random),
                    ciOrigin = listOf("github-actions", "jenkins", "circleci", "local").random(Random),
                    ralraroProtocol = ralraroProtocol.toString(),
                    labelsHash = OrgUsageDump.computeLabelsHash(labels),
                )
            entities.add(entity)
        }
        usageDumpRepository.saveAll(entities)
        logger.info("Done backfilling usage data for $orgId.")
        return entities.size
    }

    /**
     * Each timestamp is a random moment, truncated to the minute, up to USAGE_WINDOW_DAYS back
     * from now. pickWeightedSpread then tops up the last week so it holds no fewer timestamps than
     * the week before.
     */
    private fun randomLoginTimestamps(count: Int): List<LocalDateTime> {
        val timestamps = (0 until count).map {
            randomPastLocalDateTime(0).truncatedTo(ChronoUnit.MINUTES)
        }
        return pickWeightedSpread(timestamps)
    }

    // Moves timestamps older than two weeks into the last week until it holds at least as many as the week before
    private fun pickWeightedSpread(timestamps: List<LocalDateTime>): List<LocalDateTime> {
        if (timestamps.isEmpty()) return timestamps
        val today = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS)
        val last7DaysStart = today.minusDays(7)
        val last14DaysStart = today.minusDays(14)

        // inLast7Days counts timestamps from midnight UTC seven days ago onward; inPrev7Days
        // counts the seven days before that.
        val inLast7Days = timestamps.count { !it.isBefore(last7DaysStart) }
        val inPrev7Days = timestamps.count { it.isBefore(last7DaysStart) && !it.isBefore(last14DaysStart) }

        if (inLast7Days >= inPrev7Days) return timestamps

        // Example: 50 timestamps in the last week and 70 in the week before give a deficit of 20.
        // The first 20 timestamps, in list order, that are older than 14 days are moved to a
        // random minute within the last seven days. If fewer older ones exist, only those move and
        // the last week stays smaller. The previous week is never changed.
        val deficit = inPrev7Days - inLast7Days
        val result = timestamps.toMutableList()
        var moved = 0
        for (i in result.indices) {
            if (moved >= deficit) break
            if (result[i].isBefore(last14DaysStart)) {
                val daysAgo = Random.nextLong(0, 7)
                val minutesAgo = Random.nextLong(0, 24 * 60)
                // Today minus 0..6 days plus up to 1439 minutes, which always falls inside the
                // last-week window.
                result[i] = today.minusDays(daysAgo).plusMinutes(minutesAgo).truncatedTo(ChronoUnit.MINUTES)
                moved++
            }
        }
        return result
    }

    // Picks a day offset within the usage window, weighted towards recent weeks
    private fun randomDayOffset(min: Int = 0): Int {
        // Returns a day offset in min..179, with min clamped to 0..179. A 7-day bucket is chosen
        // by pickWeightedOffset, starting from min's bucket, and then a uniform day inside that
        // bucket, never below min. Example: min 95 starts at bucket 13, where every later bucket
        // weighs 2; if bucket 13 is drawn, its days 91..97 narrow to 95..97. Bucket 25 is cut to
        // days 175..179 because the window ends at day 179.
        val start = min.coerceIn(0, USAGE_WINDOW_DAYS - 1)
        val bucketSize = 7
        val maxBucket = minOf((USAGE_WINDOW_DAYS - 1) / bucketSize, WEEKS_WINDOW - 1)
        val bucket = pickWeightedOffset(minOf(start / bucketSize, maxBucket))
        val bucketStart = bucket * bucketSize
        val bucketEnd = minOf(bucketStart + bucketSize - 1, USAGE_WINDOW_DAYS - 1)
        val effectiveMin = maxOf(start, bucketStart)
        return Random.nextInt(effectiveMin, bucketEnd + 1)
    }

    /**
     * Weighted draw of a week index in from..25. Week 0 weighs 8, week 1 weighs 6, week 2 weighs
     * 4, week 3 weighs 3, and every later week weighs 2. Starting from 0, the total is
     * 8+6+4+3+22×2 = 65, so the current week comes up about 12% of the time and each week from
     * week 4 onward about 3%. A from of 25 or more returns 25 without drawing.
     */
    private fun pickWeightedOffset(from: Int): Int {
        val maxOffset = WEEKS_WINDOW - 1
        if (from >= maxOffset) return maxOffset
        val weights = (from..maxOffset).map { offset ->
            when {
                offset == 0 -> 8
                offset == 1 -> 6
                offset == 2 -> 4
                offset == 3 -> 3
                else -> 2
            }
        }
        val totalWeight = weights.sum()
        // The roll walks through the weights. For example, a roll of 10 starting from week 0
        // passes week 0 (10 ≥ 8, leaving 2) and lands on week 1 (2 < 6).
        var roll = Random.nextInt(totalWeight)
        for ((index, weight) in weights.withIndex()) {
            if (roll < weight) return from + index
            roll -= weight
        }
        // The roll is always below the sum of the weights, so the loop returns before this line.
        return maxOffset
    }

    /**
     * Runs deleteUsageData up to MAX_RETRY_ATTEMPTS times, each time in its own runInTransaction
     * call, and retries only on errors that isDeadlockError recognises. The wait doubles after
     * each deadlock: 200, 400, 800 and 1600 ms, at most 3 s over four waits. Any other error, or a
     * deadlock on the fifth attempt, is rethrown unchanged.
     */
    private fun runUsageCleanupWithRetry(orgId: String) {
        var attempt = 1
        var backoffMillis = RETRY_BACKOFF_MILLIS

        while (attempt <= MAX_RETRY_ATTEMPTS) {
            try {
                auditService.runInTransaction { deleteUsageData(orgId) }
                return
            } catch (ex: Exception) {
                val isDeadlock = isDeadlockError(ex)
                if (!isDeadlock || attempt == MAX_RETRY_ATTEMPTS) {
                    throw ex
                }
                logger.warn(
                    "Usage cleanup deadlocked for org {} (attempt {}/{}). Retrying in {} ms",
                    orgId,
                    attempt,
                    MAX_RETRY_ATTEMPTS,
                    backoffMillis
                )
                // Blocks the calling thread for the whole backoff.
                Thread.sleep(backoffMillis)
                backoffMillis *= 2
                attempt++
            }
        }

        // Every path through the loop either returns or throws, so this line runs only if that
        // stops being true.
        throw IllegalStateException("Usage cleanup retry loop exited unexpectedly for org $orgId")
    }

    /**
     * True for Spring's CannotAcquireLockException, for a message containing "deadlock" in any
     * letter case, or when either holds for a cause further down the chain. The walk stops at the
     * first cause that is not an Exception, such as an Error.
     */
    private fun isDeadlockError(ex: Exception): Boolean {
        if (ex is CannotAcquireLockException) return true
        val messageMatch = ex.message?.lowercase().orEmpty().contains("deadlock")
        if (messageMatch) return true
        val cause = ex.cause
        return cause is Exception && isDeadlockError(cause)
    }

    /**
     * A deadlock in any of the six deletes makes runUsageCleanupWithRetry start again from the
     * first one.
     */
    private fun deleteUsageData(orgId: String) {
        val params = mapOf("orgId" to orgId)
        jdbcTemplate.update("DELETE FROM org_usage_dump WHERE org_id = :orgId", params)
        jdbcTemplate.update("DELETE FROM org_usage WHERE org_id = :orgId", params)
        jdbcTemplate.update("DELETE FROM org_usage_daily_cumulative_total WHERE org_id = :orgId", params)
        jdbcTemplate.update("DELETE FROM org_usage_daily_counts WHERE org_id = :orgId", params)
        jdbcTemplate.update("DELETE FROM org_usage_daily_stats WHERE org_id = :orgId", params)
        jdbcTemplate.update("DELETE FROM unique_labels WHERE org_id = :orgId", params)
    }

    /**
     * Chances per feature, from the width of each range out of 100: TEST 35%, MOCK 25%,
     * BACKWARD_COMPATIBILITY_CHECK 15%, PROXY_RECORD 13%, PROXY_PASSTHROUGH 8%, EXAMPLES_GENERATED
     * 4%. The stored name is the enum's string in lower case.
     */
    private fun randomFeatureName(): String {
        val feature = when (Random.nextInt(100)) {
            in 0..34 -> RalraroFeature.TEST
            in 35..59 -> RalraroFeature.MOCK
            in 60..74 -> RalraroFeature.BACKWARD_COMPATIBILITY_CHECK
            in 75..87 -> RalraroFeature.PROXY_RECORD
            in 88..95 -> RalraroFeature.PROXY_PASSTHROUGH
            else -> RalraroFeature.EXAMPLES_GENERATED
        }
        return feature.toString().lowercase()
    }

    /**
     * Matches the protocol string exactly. HTTP picks one of three names and Kafka one of two, at
     * random; any other string gets the gRPC name.
     */
    private fun pickProductName(protocol: String): String {
        return when (protocol) {
            "HTTP" -> listOf(
                "Ralraro Open Source",
                "Ralraro OpenAPI",
                "Ralraro Studio"
            ).random(Random)
            "Kafka" -> listOf(
                "Ralraro Kafka",
                "Ralraro AsyncAPI"
            ).random(Random)
            else -> "Ralraro gRPC"
        }
    }

    /**
     * Uses the same branches and names as pickProductName but draws separately, so a row's source
     * name and product name can differ within the same protocol.
     */
    private fun pickSourceName(protocol: String): String {
        return when (protocol) {
            "HTTP" -> listOf(
                "Ralraro Open Source",
                "Ralraro Studio",
                "Ralraro OpenAPI"
            ).random(Random)
            "Kafka" -> listOf(
                "Ralraro Kafka",
                "Ralraro AsyncAPI"
            ).random(Random)
            else -> "Ralraro gRPC"
        }
    }

    /**
     * Always starts with demo-org and adds each further tag independently: ci at 65%, nightly at
     * 35%, regression at 25% and the last tag at 20%. Example: draws of 12, 80, 90 and 5 give
     * demo-org, ci and the last tag.
     */
    private fun pickTags(): List<String> {
        val tags = mutableListOf("demo-org")
        if (Random.nextInt(100) < 65) tags += "ci"
        if (Random.nextInt(100) < 35) tags += "nightly"
        if (Random.nextInt(100) < 25) tags += "regression"
        if (Random.nextInt(100) < 20) tags += "oss@vendor.example"
        return tags
    }

    /**
     * Adds random UUID addresses to a LinkedHashSet until it holds count distinct ones, so a
     * repeated UUID is dropped and drawn again while generation order is kept. A count of 0 or
     * less returns an empty list.
     */
    private fun randomUuidEmails(count: Int): List<String> {
        val emails = LinkedHashSet<String>()
        while (emails.size < count) {
            emails += "${UUID.randomUUID()}@$DEMO_ORG_DOMAIN"
        }
        return emails.toList()
    }

    /**
     * Moves base back by a randomDayOffset number of days, up to 1439 minutes and up to 59
     * seconds, so results fall up to about 180 days before base.
     */
    private fun jitter(base: Instant = Instant.now()): Instant {
        val days = randomDayOffset().toLong()
        val minutes = Random.nextInt(0, 24 * 60).toLong()
        val seconds = Random.nextInt(0, 60).toLong()

        return base
            .minus(days, ChronoUnit.DAYS)
            .minus(minutes, ChronoUnit.MINUTES)
            .minus(seconds, ChronoUnit.SECONDS)
    }

    /**
     * The current UTC time minus a weighted day offset of at least minDaysAgo days, minus up to
     * 1439 minutes; usage rows call it with minDaysAgo 0.
     */
    private fun randomPastLocalDateTime(
        minDaysAgo: Int = 0,
        reference: LocalDateTime = LocalDateTime.now(ZoneOffset.UTC)
    ): LocalDateTime {
        val daysAgo = randomDayOffset(minDaysAgo).toLong()
        val minutesAgo = Random.nextLong(0, 24 * 60)
        return reference
            .minusDays(daysAgo)
            .minusMinutes(minutesAgo)
    }

    /**
     * The Joda-Time counterpart used for license dates. The default minDaysAgo of 1 keeps results
     * at least a day back, and seedDemoUsers passes 95 for the older licenses.
     */
    private fun randomPastDateTime(
        minDaysAgo: Int = 1,
        reference: DateTime = DateTime.now()
    ): DateTime {
        val daysAgo = randomDayOffset(minDaysAgo)
        val minutesAgo = Random.nextInt(0, 24 * 60)
        return reference.minusDays(daysAgo).minusMinutes(minutesAgo)
    }

    /**
     * Writes USER_CREATED at issuedAt and USER_ADDED_TO_ORG one minute later, both with the system
     * actor; the first targets the user and the second the organization. The one-minute gap keeps
     * the two in that order once resequenceAuditEvents sorts by event_ts.
     */
    private fun writeUserAuditEvents(org: Organization, user: User, issuedAt: Instant) {
        auditService.record(
            AuditWriteRequest(
                organization = org,
                eventType = AuditEventType.USER_CREATED,
                summary = "User ${user.email} created for ${org.name}",
                actor = AuditActor.system(),
                target = AuditTarget.user(user),
                details = EmptyAuditEventDetails,
                eventInstant = issuedAt
            )
        )
        auditService.record(
            AuditWriteRequest(
                organization = org,
                eventType = AuditEventType.USER_ADDED_TO_ORG,
                summary = "User ${user.email} added to ${org.name}",
                actor = AuditActor.system(),
                target = AuditTarget.organization(org),
                details = EmptyAuditEventDetails,
                eventInstant = issuedAt.plus(1, ChronoUnit.MINUTES)
            )
        )
    }

    /**
     * For each of the last USAGE_WINDOW_DAYS days, records one or two AUTH_LOGIN_SUCCESS events
     * (nextInt(1, 3) excludes 3), each by a randomly chosen user at a random minute of that UTC
     * day. Over 180 days this gives 180 to 360 events, and the return value is the exact count. An
     * empty user list writes nothing.
     */
    private fun seedLoginEvents(org: Organization, users: List<User>): Int {
        if (users.isEmpty()) return 0
        var count = 0
        val today = Instant.now()
        (0 until USAGE_WINDOW_DAYS).forEach { daysAgo ->
            val date = today.minus(daysAgo.toLong(), ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS)
            val loginsPerDay = Random.nextInt(1, 3)
            repeat(loginsPerDay) {
                val user = users.random(Random)
                val loginTime = date.plus(Random.nextLong(0, 1440), ChronoUnit.MINUTES)
                auditService.record(
                    AuditWriteRequest(
                        organization = org,
                        eventType = AuditEventType.AUTH_LOGIN_SUCCESS,
                        summary = "User ${user.email} logged in",
                        actor = AuditActor.user(user),
                        target = AuditTarget.user(user),
                        details = EmptyAuditEventDetails,
                        eventInstant = loginTime
                    )
                )
                count++
            }
        }
        return count
    }

    /**
     * The day and week windows work together: 26 weeks of 7 days cover 182 days, two more than
     * USAGE_WINDOW_DAYS, which is why randomDayOffset cuts the last bucket short.
     */
    companion object {
        private const val DEMO_ORG_NAME = "Demo Org"
        private const val DEMO_ORG_DOMAIN = "demo-org.test"
        private const val DEMO_BACKFILL_PASSWORD = "<demo-user-password>"
        private const val USAGE_WINDOW_DAYS = 180
        private const val WEEKS_WINDOW = 26
        private const val MAX_RETRY_ATTEMPTS = 5
        /**
         * The first wait in runUsageCleanupWithRetry, doubled after each deadlock.
         */
        private const val RETRY_BACKOFF_MILLIS = 200L
        private const val ALPHANUMERIC_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        /**
         * Licenses with these ids are kept by deleteLicenses, and their holders are never deleted
         * by cleanupMemberships.
         */
        private val RETAINED_LICENSE_IDS = listOf<UUID>(
            UUID.fromString("d93049e8-247b-47d3-b80b-302a5b10d4e5"),
            UUID.fromString("fe3f148d-edcf-47fe-aa3a-215debe49ba3"),
        )
    }
}
