// Stand-in for the reporter library's URL helper (io.ralraro.reporter.utils), which is not served.
package io.ralraro.reporter.utils

/**
 * Normalizes a git remote to one form: credentials, a trailing ".git" and slashes are dropped,
 * and an scp-style remote "git@host:org/repo" becomes "https://host/org/repo".
 */
fun cleanUpGitRepoUrl(url: String): String {
    val trimmed = url.trim()
    val scp = Regex("^[\\w.-]+@([^:/]+):(.+)$").find(trimmed)
    val https = if (scp != null) "https://${scp.groupValues[1]}/${scp.groupValues[2]}" else trimmed
    return https.replace(Regex("^(\\w+://)[^/@]+@"), "$1").trimEnd('/').removeSuffix(".git").trimEnd('/')
}
