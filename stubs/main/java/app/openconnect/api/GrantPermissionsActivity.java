// Stand-in for the VPN engine's permission screen: it asks no one (no device grants a VPN here)
// and has OpenVpnService connect the profile named by the <package>.UUID extra.
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

public class GrantPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String extra = getPackageName() + ".UUID";
        startService(new Intent(this, OpenVpnService.class).putExtra(extra, getIntent().getStringExtra(extra)));
        finish();
    }
}
