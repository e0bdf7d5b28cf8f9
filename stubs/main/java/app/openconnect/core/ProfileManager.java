// Stand-in for the VPN engine's profile store: keeps each profile it makes by its UUID.
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized VpnProfile create(String host) {
        VpnProfile profile = new VpnProfile(host);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
