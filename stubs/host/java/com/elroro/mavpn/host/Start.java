// Host side: the start. Runs the app as its users do, with Robolectric as the Android host, and prints
// the screen; given a PIN, types it and switches on, then prints the screen again:
//   mvn -q test -Dtest=Start [-Dpin=1234]
package com.elroro.mavpn.host;

import android.widget.EditText;

import com.elroro.mavpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.launch();
        System.out.println(host.read());
        String pin = System.getProperty("pin");
        if (pin != null) {
            ((EditText) host.view(R.id.password)).setText(pin);
            host.tap(R.id.switch4);
            System.out.println("\n" + host.read());
        }
        host.api.stop();
    }
}
