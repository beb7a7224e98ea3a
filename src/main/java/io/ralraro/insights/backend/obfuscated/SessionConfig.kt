/*
 * Spring Session stores session attributes as JSON bytes and writes its cookie from two
 * properties, the public base URL and the cookie name. Serialization uses a copy of the
 * application ObjectMapper with Spring Security and SAML modules and an InsightsUserDetails mix-in
 * added. On a successful login the Authentication is saved as a request attribute. A SameSite
 * supplier for the session cookie reads it back in the same request.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import jakarta.servlet.http.Cookie
import java.net.URL
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.BeanClassLoaderAware
import org.springframework.boot.web.server.Cookie.SameSite
import org.springframework.boot.web.servlet.server.CookieSameSiteSupplier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.event.EventListener
import org.springframework.core.convert.converter.Converter
import org.springframework.core.convert.support.GenericConversionService
import org.springframework.core.env.Environment
import org.springframework.security.authentication.event.AuthenticationSuccessEvent
import org.springframework.security.core.Authentication
import org.springframework.security.jackson2.SecurityJackson2Modules
import org.springframework.security.saml2.jackson2.Saml2Jackson2Module
import org.springframework.session.web.http.CookieSerializer
import org.springframework.session.web.http.DefaultCookieSerializer
import org.springframework.web.context.request.RequestAttributes
import org.springframework.web.context.request.RequestContextHolder

@Configuration
internal class SessionConfig(val environment: Environment) :
    BeanClassLoaderAware {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    private lateinit var beanClassLoader: ClassLoader
    /**
     * Both properties are read once at construction. A missing one throws through !! and stops
     * startup, and a value that is not a valid URL throws from the URL constructor.
     */
    val publicBaseUrl: URL = URL(environment.getProperty("app.public-base-url")!!)
    val cookieName: String = environment.getProperty("app.cookie-name")!!
    /**
     * This is the fully qualified name of Authentication. It is the request-attribute key that
     * onAuthenticationSuccess writes and resolveSameSite reads.
     */
    val authenticationClassName = Authentication::class.java.name

    @Bean("springSessionConversionService")
    fun springSessionConversionService(
        objectMapper: ObjectMapper
    ): GenericConversionService {
        // A copy is used so the session-only modules and mix-in do not change the shared
        // ObjectMapper.
        val copiedObjectMapper = objectMapper.copy()
        // beanClassLoader is lateinit, so this throws if setBeanClassLoader has not run yet.
        copiedObjectMapper.registerModules(SecurityJackson2Modules.getModules(beanClassLoader))
        copiedObjectMapper.registerModules(Saml2Jackson2Module())
        // InsightsUserDetails is read and written with the Jackson annotations declared on
        // UserDetailsMixin.
        copiedObjectMapper.addMixIn(InsightsUserDetails::class.java, UserDetailsMixin::class.java)
        copiedObjectMapper.registerSubtypes(InsightsUserDetails::class.java)

        val conversionService = GenericConversionService()

        conversionService.addConverter(
            Any::class.java,
            ByteArray::class.java
        ) { o: Any -> serializeSession(copiedObjectMapper, o) }

        // Reading into Any means the concrete type comes only from type information inside the
        // JSON; without it Jackson returns maps and lists.
        conversionService.addConverter(
            ByteArray::class.java,
            Any::class.java,
            applyConverter(
                { e: ByteArray ->
                    deserializeSession(copiedObjectMapper, e)
                }
            )
        )
        return conversionService
    }

    override fun setBeanClassLoader(classLoader: ClassLoader) {
        this.beanClassLoader = classLoader
    }

    @Bean
    fun cookieSerializer(): CookieSerializer {
        val serializer = DefaultCookieSerializer()
        serializer.setCookieName(this.cookieName)
        // Example: an https base URL gives a Secure cookie with SameSite=None, which browsers
        // accept only together with Secure; http gives a non-secure Lax cookie.
        val isHttps = this.publicBaseUrl.protocol == "https"
        serializer.setUseSecureCookie(isHttps)
        serializer.setSameSite(if (isHttps) "None" else "Lax")
        serializer.setUseHttpOnlyCookie(true)
        serializer.setCookiePath("/")
        // Only the host is used, so the port of the base URL does not reach the cookie domain.
        serializer.setDomainName(this.publicBaseUrl.host)
        return serializer
    }

    @EventListener
    fun onAuthenticationSuccess(event: AuthenticationSuccessEvent) {
        // Throws IllegalStateException when no request is bound to the current thread; the value
        // lasts only until this request ends.
        RequestContextHolder.currentRequestAttributes()
            .setAttribute(authenticationClassName, event.authentication, RequestAttributes.SCOPE_REQUEST)
    }

    @Bean
    fun authenticationBased(): CookieSameSiteSupplier {
        // whenHasName limits this supplier to the session cookie.
        return CookieSameSiteSupplier { cookie: Cookie ->
            resolveSameSite(
                cookie
            )
        }.whenHasName(this.cookieName)
    }

    // Uses the authentication stored for this request by onAuthenticationSuccess. Lax keeps the
    // cookie on the redirect that follows a cross-site login; None is accepted only with Secure.
    private fun resolveSameSite(cookie: Cookie): SameSite {
        val isAuthenticationRequest = RequestContextHolder.currentRequestAttributes()
            .getAttribute(authenticationClassName, RequestAttributes.SCOPE_REQUEST) as Authentication?

        return if ((isAuthenticationRequest != null && isAuthenticationRequest.isAuthenticated) || this.publicBaseUrl.protocol != "https") SameSite.LAX else SameSite.NONE
    }

    private fun serializeSession(copiedObjectMapper: ObjectMapper, o: Any): ByteArray {
        try {
            logger.info("Serializing session data for type: {}", o.javaClass.name)
            return copiedObjectMapper.writeValueAsBytes(o)
        } catch (err: Exception) {
            // The failure is logged with the value's toString and rethrown to the caller.
            logger.error("Unable to serialize value to string: {}", o.toString(), err)
            throw err
        }
    }

    private fun deserializeSession(
        copiedObjectMapper: ObjectMapper,
        e: ByteArray
    ): Any {
        try {
            return copiedObjectMapper.readValue(e, Any::class.java)
        } catch (err: Exception) {
            logger.error("Unable to deserialize session data: {}", e.toString(), err)
            throw err
        }
    }

    companion object {
        private fun applyConverter(function: (ByteArray) -> Any): Converter<ByteArray, Any> {
            return Converter { o: ByteArray -> function(o) }
        }
    }
}
