/*
 * Turns a stored central repo build into a central repo model and saves it through the
 * specification repository, each save in its own transaction. Success marks the build
 * completed; any exception is caught and stored on the build as a failure message instead of
 * propagating. Both paths log the elapsed milliseconds and end by saving the build, so its status
 * is written whether or not processing succeeded.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import jakarta.transaction.Transactional
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.CentralRepoBuildProcessor")
class CentralRepoBuildProcessor(
    private val centralRepoBuildRepository: CentralRepoBuildRepository,
    private val specificationRepository: SpecificationRepository,
    private val centralRepoBuildMapper: CentralRepoBuildMapper,
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    @Transactional(Transactional.TxType.NOT_SUPPORTED)
    fun processCentralRepoBuild(build: CentralRepoBuild) {
        // The start time is taken before mapping, so the logged duration covers both mapping and
        // saving.
        val startTime = System.currentTimeMillis()
        val savedBuild =
            try {
                val centralRepo = centralRepoBuildMapper.toCentralRepo(build)
                specificationRepository.saveCentralRepo(centralRepo)
                build.markCompleted()
                logger.info("Processed central repo build id=${build.id} in ${System.currentTimeMillis() - startTime}ms")
                build
            } catch (exception: Exception) {
                // Only the exception message is kept, and it may be null.
                build.markFailed(exception.message)
                logger.error("Failed to process central repo build id=${build.id} in ${System.currentTimeMillis() - startTime}ms: ${exception.message}")
                build
            }
        // This save runs after both branches, which is how a failed build's status gets persisted
        // even though the error was caught.
        centralRepoBuildRepository.save(savedBuild)
    }
}
