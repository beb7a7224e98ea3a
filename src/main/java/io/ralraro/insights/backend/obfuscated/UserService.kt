/*
 * Looks users up through UserRepository and writes password hashes back to it, with both writes
 * running inside a transaction. setInitialPassword hashes a plaintext itself, while changePassword
 * stores a hash the caller already made after checking that it encodes the new plaintext.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.User
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Loads users and stores their password hashes.
 */
@Service
class UserService(
    private val userRepository: UserRepository,
    private val passwordEncoder: PasswordEncoder,
) {
    /**
     * Throws InvalidRequestException for an unknown id instead of returning null, unlike
     * getUserByEmail.
     */
    fun getUserById(id: String): User =
        userRepository.findById(id).orElseThrow { InvalidRequestException("User not found: $id") }

    fun getUserByEmail(email: String): User? = userRepository.findByEmail(email)

    @Transactional
    fun setInitialPassword(user: User, password: String, passwordConfirmation: String) {
        if (password != passwordConfirmation) throw InvalidRequestException("Password and confirmation do not match")
        user.password = passwordEncoder.encode(password)
        userRepository.save(user)
    }

    @Transactional
    fun changePassword(user: User, newPassword: String, passwordHash: String) {
        // matches takes the plaintext first and the hash second; a hash of any other password is
        // refused before anything is saved.
        if (!passwordEncoder.matches(newPassword, passwordHash)) throw InvalidRequestException("Password hash does not match the new password")
        user.password = passwordHash
        userRepository.save(user)
    }
}
