/*
 * Annotation-driven transactions are enabled and backed by a JPA transaction manager on the
 * application's EntityManagerFactory. @Transactional methods therefore join JPA transactions.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.EntityManagerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.orm.jpa.JpaTransactionManager
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.annotation.EnableTransactionManagement

@Configuration
@Qualifier("ralraro.PersistenceConfig")
@EnableTransactionManagement
class TransactionConfig {
    @Bean
    fun transactionManager(entityManagerFactory: EntityManagerFactory): PlatformTransactionManager {
        return JpaTransactionManager(entityManagerFactory)
    }
}
