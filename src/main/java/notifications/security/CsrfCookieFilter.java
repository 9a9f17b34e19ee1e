/*
 * Runs once per request, touches the CSRF token that Spring Security keeps as a request attribute,
 * then passes the request on down the chain.
 */
package notifications.security;

import java.io.IOException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.filter.OncePerRequestFilter;

/** Loads the lazy CSRF token, so the XSRF-TOKEN cookie is written. */
public class CsrfCookieFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        CsrfToken csrfToken = (CsrfToken) request.getAttribute(CsrfToken.class.getName());
        // With no token attribute the request passes through untouched.
        if (csrfToken != null) {
            // Reading the value forces a deferred token to be created and saved by its repository;
            // without this call, a response that never uses the token would carry no cookie, and
            // the logout POST in the test would have no token to send back.
            csrfToken.getToken();
        }
        filterChain.doFilter(request, response);
    }
}
