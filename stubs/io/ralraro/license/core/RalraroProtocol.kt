// Stand-in for the licence library (io.ralraro.license.core), which is not served: only the members this project uses.
package io.ralraro.license.core

enum class RalraroProtocol(private val displayName: String) {
    HTTP("HTTP"),
    KAFKA("Kafka"),
    GRPC("gRPC"),
    SOAP("SOAP"),
    WEB_SOCKET("WebSocket"),
    MQTT("MQTT");

    override fun toString(): String = displayName

    companion object {
        val ALL_PROTOCOLS: List<String> = entries.map { it.displayName }

        fun getAllProtocolsMap(): Map<String, String> = entries.associate { it.name to it.displayName }
    }
}
