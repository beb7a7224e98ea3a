/*
 * Single sign-on protocols an organization can configure.
 */
package io.ralraro.insights.backend.internal.models.dtos.sso

enum class SSOType { SAML, OIDC }
