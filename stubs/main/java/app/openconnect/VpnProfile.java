// Stand-in for the VPN engine's profile: a server to connect to, known by its UUID.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    private final String name;

    public VpnProfile(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
