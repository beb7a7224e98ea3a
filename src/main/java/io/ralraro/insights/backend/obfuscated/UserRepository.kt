/*
 * Spring Data store for users keyed by a String id, with an email lookup that returns null on no
 * match.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.User
import org.springframework.data.repository.CrudRepository
import org.springframework.stereotype.Repository

@Repository
interface UserRepository : CrudRepository<User, String> {
    fun findByEmail(email: String): User?
}
