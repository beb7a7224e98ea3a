/*
 * Assembles one organization's weekly impact response over a date range. Week buckets are built
 * first, and that context is passed to the active-user and imported-service queries. Per-week
 * specification event counts are then fed into both trend builders, so the specification and
 * service trends come from the same counts. Each "this week" figure is the last entry of its
 * series, or 0 when that series is empty.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.stats.ImpactMetricsWeeklyResponse
import java.time.LocalDate
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.ImpactMetricsService")
class ImpactMetricsService(
    private val eventRepository: SpecificationRepository,
    private val activeUserRepository: OrgMembershipHistoryRepository,
    private val serviceRepository: ServiceRepository
) {
    fun buildWeeklyResponse(orgId: String, start: LocalDate, end: LocalDate): ImpactMetricsWeeklyResponse {
        val context = ImpactMetricContext.create(orgId = orgId, start = start, end = end)
        val activeUsers = ActiveUserQuery(activeUserRepository).fetch(context)
        val importedServices = ImportedServiceQuery(serviceRepository).fetch(context)
        // Counts up to the last instant of each week's end date
        val specificationEventCounts = context.weeks.map { week -> WeekEventCount(week, eventRepository.countEventsBefore(orgId, week.weekEndDate.plusDays(1).atStartOfDay().minusNanos(1))) }
        val specifications = SpecificationTrendBuilder().build(specificationEventCounts)
        // Service trends reuse the specification event counts; serviceRepository is not consulted
        // for them.
        val services = ServiceTrendBuilder().build(specificationEventCounts)

        return ImpactMetricsWeeklyResponse(
            orgId = context.orgId,
            startDate = context.startDate,
            endDate = context.endDate,
            weeklyActiveDevelopers = activeUsers,
            weeklyDockerImportedServices = importedServices,
            weeklySpecifications = specifications.weeklyCounts,
            weeklySpecificationsTotal = specifications.weeklyTotals,
            weeklyServices = services.weeklyCounts,
            weeklyServicesTotal = services.weeklyTotals,
            activeDevelopersThisWeek = activeUsers.lastOrNull()?.count ?: 0,
            dockerImportedServicesThisWeek = importedServices.lastOrNull()?.count ?: 0,
            specificationsThisWeek = specifications.weeklyCounts.lastOrNull()?.count ?: 0,
            servicesThisWeek = services.weeklyCounts.lastOrNull()?.count ?: 0
        )
    }
}
