/*
 * Holds constant build identity values for the ralraro-reporter module; describe() returns its
 * own separate literal label.
 */
package io.ralraro.build.reporter.ralraro.reporter

object VersionInfo {
    val version = "0.3.36"
    val gitCommit = "c5e5d13385c41a60084bd25a2eb90f558efcd824"
    val gitShortCommit = "c5e5d133"
    val group = "io.ralraro.build-reporter"
    val name = "ralraro-reporter"
    
    fun describe(): String = "v0.3.36"
}
