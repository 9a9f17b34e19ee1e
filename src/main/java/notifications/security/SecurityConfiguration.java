package notifications.security;

import java.util.List;

import notifications.config.NotificationsProperties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.logout.HttpStatusReturningLogoutSuccessHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

@Configuration
public class SecurityConfiguration {

    /**
     * Order 1 makes this chain be tried before the GUI chain, which has no securityMatcher and
     * would otherwise also match external API paths.
     */
    @Configuration
    public static class ExternalApiSecurity {

        /**
         * Each target app becomes a user named after the app with the TARGET_APP role. The {noop}
         * prefix makes the delegating password encoder compare the configured password as plain
         * text. The user store is set on this chain only.
         */
        @Bean
        @Order(1)
        public SecurityFilterChain externalApiSecurityFilterChain(
                HttpSecurity http, NotificationsProperties properties) throws Exception {
            // Build the list of in-memory users from the configured target apps
            List<UserDetails> users = properties.getTargetApps().stream()
                    .map(app -> User.withUsername(app.getName())
                            .password("{noop}" + app.getPassword())
                            .roles("TARGET_APP")
                            .build())
                    .toList();

            // STATELESS means no HTTP session is created, so every call must send its Basic
            // credentials again.
            http
                .securityMatcher("/api/external/**")
                .csrf(csrf -> csrf.disable())
                .authorizeHttpRequests(auth -> auth.anyRequest().hasRole("TARGET_APP"))
                .httpBasic(Customizer.withDefaults())
                .userDetailsService(new InMemoryUserDetailsManager(users))
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS));

            return http.build();
        }
    }

    @Configuration
    public static class GuiSecurity {

        /**
         * CustomOidcUserService gets requiredMemberOf only when allowAnyUser is false, and null
         * otherwise.
         */
        @Bean
        @Order(2)
        public SecurityFilterChain guiSecurityFilterChain(
                HttpSecurity http, Environment environment,
                ClientRegistrationRepository clientRegistrationRepository,
                NotificationsProperties properties) throws Exception {
            http
                .csrf(csrf -> csrf
                    .csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                    .csrfTokenRequestHandler(new CsrfTokenRequestAttributeHandler())
                )
                .addFilterAfter(new CsrfCookieFilter(), BasicAuthenticationFilter.class)
                .authorizeHttpRequests(auth -> auth
                    .requestMatchers("/internal/**").permitAll()
                    .requestMatchers("/api/**").authenticated()
                    .anyRequest().permitAll()
                )
                .oauth2Login(login -> login
                    .authorizationEndpoint(endpoint -> endpoint
                        // Force re-authentication at the identity provider
                        .authorizationRequestResolver(
                            new ForceAuthnAuthorizationRequestResolver(clientRegistrationRepository))
                    )
                    .userInfoEndpoint(userInfo -> userInfo
                        .oidcUserService(new CustomOidcUserService(
                            properties.isAllowAnyUser() ? null : properties.getRequiredMemberOf())))
                    .failureHandler(new NotAllowedAuthenticationFailureHandler())
                    .defaultSuccessUrl("/", true)
                )
                .exceptionHandling(eh -> eh
                    .defaultAuthenticationEntryPointFor(
                        new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED),
                        PathPatternRequestMatcher.pathPattern("/api/**"))
                )
                .logout(logout -> logout
                    .logoutSuccessHandler(new HttpStatusReturningLogoutSuccessHandler(HttpStatus.OK))
                );

            // The filter sits before AnonymousAuthenticationFilter, so it runs before an anonymous
            // identity is set for requests that have none.
            if (environment.acceptsProfiles(Profiles.of("local"))) {
                http.addFilterBefore(
                        new LocalDevelopmentAuthenticationFilter(),
                        AnonymousAuthenticationFilter.class);
            }

            return http.build();
        }
    }
}
