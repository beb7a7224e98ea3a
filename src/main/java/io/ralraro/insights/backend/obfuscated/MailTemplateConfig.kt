/*
 * Defines the template engine used to render e-mail text.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.thymeleaf.TemplateEngine
import org.thymeleaf.spring6.SpringTemplateEngine
import org.thymeleaf.templatemode.TemplateMode
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver

/** The plain-text Thymeleaf engine that renders e-mail bodies from classpath:templates/. */
@Configuration
class MailTemplateConfig {
    /**
     * Named so that callers can inject it by qualifier alongside any other TemplateEngine bean.
     */
    @Bean("textTemplateEngine")
    fun textTemplateEngine(): TemplateEngine = SpringTemplateEngine().apply {
        setTemplateResolver(
            ClassLoaderTemplateResolver().apply {
                // No suffix is set, so a template name must include its file extension.
                prefix = "templates/"
                // TEXT mode renders plain text, so HTML markup is not escaped.
                templateMode = TemplateMode.TEXT
                characterEncoding = "UTF-8"
            }
        )
    }
}
