/*
 * Turns any failed login into an HTTP 403 error response that carries the exception's message as
 * its reason.
 */
package notifications.security;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

public class NotAllowedAuthenticationFailureHandler implements AuthenticationFailureHandler {

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) throws IOException {
        // sendError commits the response, so nothing later in this request can write a body or
        // change the status.
        response.sendError(HttpServletResponse.SC_FORBIDDEN, exception.getMessage());
    }
}
