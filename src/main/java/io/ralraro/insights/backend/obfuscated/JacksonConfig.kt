/*
 * Spring Boot's ObjectMapper builder gets the Joda, java.time and Kotlin modules, ISO text dates
 * instead of numeric timestamps, and the UTC time zone. The ApplicationContext is also kept in a
 * static field. That lets getObjectMapper fetch the ObjectMapper bean without injection. Calling
 * it before Spring sets the context throws, because the field is lateinit.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.joda.JodaModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.kotlinModule
import java.util.TimeZone
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder

@Configuration
@Qualifier("ralraro.PersistenceConfig")
class JacksonConfig : ApplicationContextAware {
    @Bean
    fun customizer(): Jackson2ObjectMapperBuilderCustomizer {
        return Jackson2ObjectMapperBuilderCustomizer { o: Jackson2ObjectMapperBuilder ->
            configureObjectMapper(
                o
            )
        }
    }

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        JacksonConfig.applicationContext = applicationContext
    }

    companion object {
        private fun configureObjectMapper(builder: Jackson2ObjectMapperBuilder) {
            // Turning off WRITE_DATES_AS_TIMESTAMPS makes date and time values serialize as
            // strings; the UTC zone applies where Jackson formats with its configured time zone.
            builder.modules(JodaModule(), JavaTimeModule(), kotlinModule())
                .featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .timeZone(TimeZone.getTimeZone("UTC"))
        }

        // Static access to the Spring context for code outside dependency injection
        lateinit var applicationContext: ApplicationContext

        /**
         * This returns whatever ObjectMapper bean the context holds, so callers get the same
         * instance that injected code uses.
         */
        fun getObjectMapper(): ObjectMapper {
            return applicationContext.getBean(ObjectMapper::class.java)
        }
    }
}
