/*
 * Holds constant build identity values for the insights web module; describe() returns its own
 * literal label.
 */
package io.ralraro.insights.web

object VersionInfo {
    val version = "0.3.36"
    val gitCommit = "c5e5d13385c41a60084bd25a2eb90f558efcd824"
    val gitShortCommit = "c5e5d133"
    val group = "io.ralraro.build-reporter"
    val name = "api-client"
    
    fun describe(): String = "v0.3.36"
}
