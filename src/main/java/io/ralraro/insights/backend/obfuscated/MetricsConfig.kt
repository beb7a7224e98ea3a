/*
 * Micrometer's TimedAspect is registered, so methods annotated with @Timed record timers in the
 * application's MeterRegistry.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.aop.TimedAspect
import io.micrometer.core.instrument.MeterRegistry
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class MetricsConfig {
    @Bean
    fun timedAspect(registry: MeterRegistry): TimedAspect {
        return TimedAspect(registry)
    }
}
