/*
 * A Spring component that resolves a service specification's path against a repository URL chosen
 * by sourceType.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.ServiceSpecPathResolver")
class ServiceSpecPathResolver : SpecPathResolver<ServiceSpecification> {
    override fun resolvePath(spec: ServiceSpecification, sourceType: String?): String {
        // The match ignores case. When sourceType is "filesystem", the service's repo URL is used;
        // any other value, including null, uses specRepoUrl. A null specRepoUrl becomes "", which
        // joinRepoPath turns into "/".
        val repoUrl = if ("filesystem".equals(sourceType, true)) {
            spec.service.repoUrl
        } else {
            spec.specRepoUrl ?: ""
        }
        return super.joinRepoPath(repoUrl, spec.specPath)
    }

}
