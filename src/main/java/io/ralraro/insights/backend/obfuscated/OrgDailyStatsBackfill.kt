package io.ralraro.insights.backend.obfuscated

import org.springframework.stereotype.Service
import java.time.LocalDateTime

/**
 * Fills in the past days that have no daily stats yet: the days after the latest materialized
 * date and before today, at most batchSize of them per call.
 */
@Service
class OrgDailyStatsBackfill(
    private val statsRepository: OrgDailyStatsRepository,
    private val statsMaterializer: OrgSnapshotMaterializer,
) {
    /** Returns the number of days materialized; 0 when there is nothing to fill in. */
    fun backfill(batchSize: Int, now: LocalDateTime): Int {
        val latest = statsRepository.findLatestDate() ?: return 0
        val days = generateSequence(latest.plusDays(1)) { it.plusDays(1) }
            .takeWhile { it.isBefore(now.toLocalDate()) }.take(batchSize).toList()
        days.forEach { statsMaterializer.materializeDailyStats(it, now) }
        return days.size
    }
}
