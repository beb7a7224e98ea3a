/*
 * Deletes the stale cache entries, those whose key does not start with the running version string
 * followed by a slash, inside one transaction, and returns the Int the repository reports.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.web.VersionInfo
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.CacheCleanupService")
class CacheCleanupService(
    private val cacheRepository: CacheEntryRepository,
) {
    @Transactional
    fun deleteStaleCache(): Int = cacheRepository.deleteByKeyPrefix("${VersionInfo.version}/")
}
