/*
 * Exceptions the services throw for bad input, unknown tokens, missing builds and rejected JWTs.
 */
package io.ralraro.insights.backend.obfuscated

class InvalidRequestException(message: String) : RuntimeException(message)

class InvalidTokenException(message: String) : RuntimeException(message)

class ServiceBuildNotFoundException(message: String) : RuntimeException(message)

class JwtValidationException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
