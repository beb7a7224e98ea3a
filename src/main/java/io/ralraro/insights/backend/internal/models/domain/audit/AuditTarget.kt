/*
 * Identifies what an audit event acts on, as a target type tag plus a string id. The constructor
 * is private, so outside code creates targets through the companion factories. Each factory maps a
 * domain object to its target type and turns that object's id into a string. All user overloads
 * pass through user(userId), and a BUILD target can be made from either a Build or a bare Long id.
 */
package io.ralraro.insights.backend.internal.models.domain.audit

import io.ralraro.insights.backend.internal.models.domain.Build
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroup

/**
 * As a data class, two targets with the same type and id are equal.
 */
data class AuditTarget private constructor(val targetType: AuditTargetType, val targetId: String) {
    companion object {
        fun organization(organization: Organization): AuditTarget {
            return AuditTarget(
                targetType = AuditTargetType.ORGANIZATION,
                targetId = organization.id,
            )
        }

        fun scimGroup(group: ScimGroup): AuditTarget {
            return AuditTarget(
                targetType = AuditTargetType.SCIM_GROUP,
                targetId = group.id.toString(),
            )
        }

        fun user(user: User): AuditTarget {
            return user(user.id)
        }

        fun user(user: InsightsUserDetails): AuditTarget {
            return user(user.id)
        }

        /**
         * Both other user overloads delegate here, so a USER target's id is the user id string
         * unchanged.
         */
        fun user(userId: String): AuditTarget {
            return AuditTarget(
                targetType = AuditTargetType.USER,
                targetId = userId,
            )
        }

        fun build(build: Build): AuditTarget {
            return AuditTarget(
                targetType = AuditTargetType.BUILD,
                targetId = build.id.toString(),
            )
        }

        fun build(buildId: Long): AuditTarget {
            return AuditTarget(
                targetType = AuditTargetType.BUILD,
                targetId = buildId.toString(),
            )
        }

        fun license(license: License): AuditTarget {
            return AuditTarget(
                targetType = AuditTargetType.LICENSE,
                targetId = license.id.toString(),
            )
        }
    }
}
