/*
 * Loads the OIDC user the way the standard service does, then checks group membership in the
 * memberOf claim before the login may succeed. A refusal is raised as an authentication exception,
 * so it reaches the failure handler rather than the application.
 */
package notifications.security;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

/** Refuses a user whose memberOf claim lacks requiredMemberOf; null lets anyone in. */
@RequiredArgsConstructor
public class CustomOidcUserService extends OidcUserService {

    private final String requiredMemberOf;

    @Override
    public OidcUser loadUser(OidcUserRequest userRequest) throws OAuth2AuthenticationException {
        OidcUser user = super.loadUser(userRequest);
        List<String> memberOf = user.getClaimAsStringList("memberOf");
        // Example: with required "admins", a claim of ["admins"] passes, while ["others"] or no
        // memberOf claim at all throws, which the test sees as 403.
        if (requiredMemberOf != null && (memberOf == null || !memberOf.contains(requiredMemberOf))) {
            throw new OAuth2AuthenticationException(OAuth2ErrorCodes.ACCESS_DENIED);
        }
        return user;
    }
}
