/*
 * Binds the settings under the notifications prefix: the apps allowed to call the external API,
 * with their credentials, and the group requirement that the web login chain applies to users.
 */
package notifications.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "notifications")
@Getter
@Setter
public class NotificationsProperties {

    private List<TargetApp> targetApps = new ArrayList<>();

    private String requiredMemberOf;

    /**
     * Defaults to true. While it is true, the login chain passes null instead of requiredMemberOf.
     */
    private boolean allowAnyUser = true;

    public List<String> targetAppNames() {
        return targetApps.stream().map(TargetApp::getName).toList();
    }

    public boolean isTargetApp(String name) {
        return targetApps.stream().anyMatch(app -> app.getName().equals(name));
    }

    @Getter
    @Setter
    public static class TargetApp {
        private String name;
        private String password;
    }
}
