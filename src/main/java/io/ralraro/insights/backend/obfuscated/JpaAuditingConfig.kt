/*
 * Turns on Spring Data JPA auditing so audit-annotated entity fields are filled in on save.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.context.annotation.Configuration
import org.springframework.data.jpa.repository.config.EnableJpaAuditing

@Configuration
@EnableJpaAuditing
class JpaAuditingConfig
