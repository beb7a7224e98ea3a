package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Session JSON for InsightsUserDetails: its class name is written so it can be read back, and
 * derived getters such as authorities are ignored.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonIgnoreProperties(ignoreUnknown = true, value = ["authorities", "username", "viaSSO", "accountNonExpired", "accountNonLocked", "credentialsNonExpired", "enabled"])
internal abstract class UserDetailsMixin
