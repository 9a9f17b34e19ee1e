/*
 * Drives the web security setup end to end through MockMvc, with a mock OAuth2 server as identity
 * provider whose issuer URL is injected before the context starts. Sign-in follows the code flow:
 * start the login, have the mock server answer the authorization request, then replay its callback
 * in the same session. Tests cover HTTP Basic for configured target apps, session login for the
 * web API, forced re-authentication, CSRF on logout, required group membership and the local
 * profile.
 */
package notifications;

import static org.hamcrest.Matchers.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.net.URI;
import java.net.http.*;
import java.util.List;

import jakarta.servlet.http.Cookie;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import notifications.config.NotificationsProperties;

import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.*;
import org.springframework.test.web.servlet.*;

@SpringBootTest(properties = {"notifications.target-apps[0].name=app", "notifications.target-apps[0].password=secret"})
@AutoConfigureMockMvc
class SecurityConfigurationTest {

    static final MockOAuth2Server idp = new MockOAuth2Server();

    static {
        // Started in a static block so its issuer URL already exists when the dynamic property
        // below is read during context startup.
        idp.start();
    }

    @DynamicPropertySource
    static void identityProvider(DynamicPropertyRegistry registry) {
        // Points the application at the mock server's issuer named "default", the same issuer the
        // login test expects as the redirect target.
        registry.add("identity-provider.url", () -> idp.issuerUrl("default").toString());
    }

    @Autowired
    MockMvc mvc;

    static MockHttpSession signIn(MockMvc mvc, String claims, ResultMatcher outcome) throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The same session object is reused through the callback, so the saved authorization
        // request and its state are found when the callback arrives.
        String authorize = mvc.perform(get("/oauth2/authorization/idp").session(session))
                .andReturn().getResponse().getRedirectedUrl();
        // The mock server's login form is posted with a plain HttpClient, which does not follow
        // redirects by default, so the Location header holds the callback URL with code and state;
        // claims is JSON the mock server adds to the issued token.
        String callback = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(authorize))
                        .POST(HttpRequest.BodyPublishers.ofString("username=user&claims=" + claims))
                        .build(), HttpResponse.BodyHandlers.discarding())
                .headers().firstValue("Location").orElseThrow();
        // The callback exchanges the code with the mock server; success redirects to /, and a
        // refused user gets 403.
        mvc.perform(get(URI.create(callback)).session(session)).andExpect(outcome);
        return session;
    }

    @Test
    void externalApiAnswersTargetAppsOnlyWithNoSessionOrCsrf() throws Exception {
        // 404 shows security let the request reach a path with no handler; no session was created,
        // and the POST passed without a CSRF token.
        mvc.perform(post("/api/external/x").with(httpBasic("app", "secret")))
                .andExpect(status().isNotFound())
                .andExpect(result -> assertNull(result.getRequest().getSession(false)));
        // Missing or wrong Basic credentials both give 401.
        mvc.perform(get("/api/external/x")).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/external/x").with(httpBasic("app", "wrong"))).andExpect(status().isUnauthorized());
    }

    @Test
    void webApiNeedsLoginAndOtherPathsAreOpen() throws Exception {
        mvc.perform(get("/api/x")).andExpect(status().isUnauthorized());
        // Paths outside /api need no login; 404 rather than 401 shows security passed the request
        // on.
        mvc.perform(get("/internal/x")).andExpect(status().isNotFound());
    }

    @Test
    void settingsAnswerFromTargetApps(@Autowired NotificationsProperties properties) {
        assertEquals(List.of("app"), properties.targetAppNames());
        assertTrue(properties.isTargetApp("app"));
        assertFalse(properties.isTargetApp("other"));
    }

    @Test
    void loginStartForcesSignInAtProvider() throws Exception {
        mvc.perform(get("/oauth2/authorization/idp")).andExpect(header().string("Location", allOf(
                startsWith(idp.authorizationEndpointUrl("default").toString()), containsString("prompt=login"))));
    }

    @Test
    void anyUserSignsInAndReachesWebApi() throws Exception {
        MockHttpSession session = signIn(mvc, "{}", redirectedUrl("/"));
        mvc.perform(get("/api/x").session(session)).andExpect(status().isNotFound());
    }

    @Test
    void logoutNeedsCsrfTokenFromReadableCookieAndEndsSession() throws Exception {
        MockHttpSession session = signIn(mvc, "{}", redirectedUrl("/"));
        Cookie csrf = mvc.perform(get("/").session(session)).andReturn().getResponse().getCookie("XSRF-TOKEN");
        // The cookie must be readable by script so a browser client can copy it into the header.
        assertFalse(csrf.isHttpOnly());
        // The cookie alone fails; the token must also come back in the X-XSRF-TOKEN header.
        mvc.perform(post("/logout").session(session).cookie(csrf)).andExpect(status().isForbidden());
        mvc.perform(post("/logout").session(session).cookie(csrf).header("X-XSRF-TOKEN", csrf.getValue()))
                .andExpect(status().isOk());
        // After logout the old session no longer authenticates.
        mvc.perform(get("/api/x").session(session)).andExpect(status().isUnauthorized());
    }

    // Runs in its own context with allow-any-user off and membership of "admins" required.
    @Nested
    @TestPropertySource(properties = {"notifications.allow-any-user=false", "notifications.required-member-of=admins"})
    class RequiredMemberOf {

        @Test
        void onlyMembersGetIn(@Autowired MockMvc mvc) throws Exception {
            signIn(mvc, "{\"memberOf\":[\"admins\"]}", redirectedUrl("/"));
            // A different group, or no memberOf claim at all, is refused with 403.
            signIn(mvc, "{\"memberOf\":[\"others\"]}", status().isForbidden());
            signIn(mvc, "{}", status().isForbidden());
        }
    }

    // With the local profile the web API answers without a login, yet the external API still
    // demands Basic credentials.
    @Nested
    @ActiveProfiles("local")
    class LocalProfile {

        @Test
        void webApiNeedsNoLoginButExternalApiDoes(@Autowired MockMvc mvc) throws Exception {
            mvc.perform(get("/api/x")).andExpect(status().isNotFound());
            mvc.perform(get("/api/external/x")).andExpect(status().isUnauthorized());
        }
    }
}
