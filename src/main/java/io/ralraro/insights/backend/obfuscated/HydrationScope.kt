/*
 * Whether hydration covers the whole organization or only listed users.
 */
package io.ralraro.insights.backend.obfuscated

enum class HydrationScope {
    ORG,
    USERS
}
