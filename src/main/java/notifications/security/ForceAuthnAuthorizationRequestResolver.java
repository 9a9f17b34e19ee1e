/*
 * Wraps Spring Security's default authorization request resolver and hands both resolve methods to
 * it unchanged. The constructor sets up a customizer, so every authorization request the resolver
 * builds carries the extra prompt parameter.
 */
package notifications.security;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;

/** Adds prompt=login, so the identity provider asks for a new sign-in. */
public class ForceAuthnAuthorizationRequestResolver implements OAuth2AuthorizationRequestResolver {

    private final DefaultOAuth2AuthorizationRequestResolver defaultResolver;

    public ForceAuthnAuthorizationRequestResolver(ClientRegistrationRepository clientRegistrationRepository) {
        // The base URI must match the login start path /oauth2/authorization/{registrationId},
        // because the default resolver returns null for any other path and that request is not
        // treated as a login start.
        defaultResolver = new DefaultOAuth2AuthorizationRequestResolver(
                clientRegistrationRepository, "/oauth2/authorization");
        // The customizer adds to the parameter map that is already built instead of replacing it,
        // so any parameters set earlier stay in place.
        defaultResolver.setAuthorizationRequestCustomizer(
                builder -> builder.additionalParameters(params -> params.put("prompt", "login")));
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request) {
        return defaultResolver.resolve(request);
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request, String clientRegistrationId) {
        return defaultResolver.resolve(request, clientRegistrationId);
    }
}
