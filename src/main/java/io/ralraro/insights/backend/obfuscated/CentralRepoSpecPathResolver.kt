/*
 * A Spring component that resolves a central-repository specification by joining its spec path
 * onto the central repo URL. The sourceType argument is ignored.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.CentralRepoSpecPathResolver")
class CentralRepoSpecPathResolver : SpecPathResolver<CentralRepoSpecification> {
    override fun resolvePath(spec: CentralRepoSpecification, sourceType: String?): String {
        return super.joinRepoPath(spec.centralRepo.repoUrl, spec.specPath)
    }

}
