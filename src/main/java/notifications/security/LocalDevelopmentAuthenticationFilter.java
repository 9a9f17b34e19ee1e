/*
 * Fills an empty security context with an authenticated principal named "local", with no
 * credentials and no authorities, then continues the chain. Requests that only need some
 * authentication therefore get through without a login.
 */
package notifications.security;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/** Profile local: signs a request with no authentication in as a local user. */
public class LocalDevelopmentAuthenticationFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // An existing authentication is left as it is; only an empty context gets the local user.
        if (SecurityContextHolder.getContext().getAuthentication() == null) {
            // authenticated(...) marks the token as authenticated at once, without going through
            // an AuthenticationManager, and the empty list gives it no roles.
            SecurityContextHolder.getContext().setAuthentication(
                    UsernamePasswordAuthenticationToken.authenticated("local", null, List.of()));
        }
        filterChain.doFilter(request, response);
    }
}
