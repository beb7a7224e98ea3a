/*
 * Spring service that returns the protocol map from the license core library's RalraroProtocol
 * without changing it.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.license.core.RalraroProtocol
import org.springframework.stereotype.Service

@Service
class ProtocolsProvider() {
    fun getAllProtocols(): Map<String, String> {
        return RalraroProtocol.getAllProtocolsMap()
    }
}
