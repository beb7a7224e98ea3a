/*
 * Starts the Spring Boot application and passes the command-line arguments through to
 * runApplication.
 */
package io.ralraro.insights.backend

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class InsightsBackendApplication

fun main(args: Array<String>) {
    runApplication<InsightsBackendApplication>(*args)
}
