/*
 * Two custom controller argument resolvers are added. Dashboard files are served from the
 * classpath with one hour of caching. Dashboard page paths are forwarded to index.html.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Configuration
import org.springframework.security.web.csrf.CsrfToken
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
@Qualifier("ralraro.WebConfig")
internal class WebConfig(
    private val orgDataRequestResolver: OrgDataRequestResolver,
    private val latestOrgDataRequestResolver: LatestOrgDataRequestResolver,
) : WebMvcConfigurer {
    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        // Resolvers are added in this order, so for a parameter both support, orgDataRequestResolver
        // is asked first.
        resolvers.add(orgDataRequestResolver)
        resolvers.add(latestOrgDataRequestResolver)
    }

    override fun addResourceHandlers(registry: ResourceHandlerRegistry) {
        registry.addResourceHandler("/dashboard/**")
            .addResourceLocations("classpath:/public/dashboard/")
            .setCachePeriod(3600)
            .resourceChain(true)
    }

    @Controller
    internal class DashboardController {
        /**
         * Example: /dashboard/settings has no dot, so it forwards to index.html and the dashboard
         * app loads; /dashboard/app.js has a dot and is served as a file by the resource handler.
         */
        @RequestMapping(
            "/dashboard",
            "/dashboard/",
            "/dashboard/{path:[^\\.]*}",
            "/dashboard/**/{path:[^\\.]*}",
            "!/dashboard/login-sso"
        )
        fun forwardToDashboard(): String {
            return "forward:/dashboard/index.html"
        }
    }

    @RestController
    internal class CsrfTokenController {
        /** The session's CSRF token, with the header and parameter names that login and logout read it from. */
        @GetMapping("/api/csrf/token")
        fun csrfToken(token: CsrfToken): CsrfToken = token
    }
}
