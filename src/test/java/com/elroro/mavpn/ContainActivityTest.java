/*
 * Robolectric tests that drive ContainActivity through Host against a local HTTP account server,
 * checking remembered credentials, how the server list loads and is chosen, and the switch's
 * connect, disconnect and error paths. Each test gets a fresh Host in start, which serves the data
 * file on a free port and points the apiUrl preference at it; stop shuts that server down.
 * Preferences must be committed before host.launch so the new screen can read them, and launch
 * closes any open screen before waiting for the server list. Host.tap and settle run the main
 * looper, plus any activity or service the app starts, until the progress bar hides, so assertions
 * see finished requests.
 */
package com.elroro.mavpn;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.openconnect.core.OpenVpnService;

import com.elroro.mavpn.host.Host;
import com.github.angads25.toggle.LabeledSwitch;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContainActivityTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @After
    public void stop() {
        host.api.stop();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private boolean switchOn() {
        return ((LabeledSwitch) host.view(R.id.switch4)).isOn();
    }

    /**
     * Types the PIN first, since the tap starts the sign-in at once and waits until the progress
     * bar hides.
     */
    private void switchOnWith(String pin) {
        ((EditText) host.view(R.id.password)).setText(pin);
        host.tap(R.id.switch4);
    }

    private Spinner servers() {
        return host.view(R.id.spinneright);
    }

    @Test
    public void opensWithRememberedUsernameAndPin() {
        // commit writes synchronously, so the values are stored before launch builds the screen.
        prefs().edit().putString("rememberPIN", "1").putString("usernameOC", "amira").putString("passwordOC", "1234").commit();
        host.launch();
        assertEquals("amira", text(R.id.username));
        assertEquals("1234", text(R.id.password));
        assertEquals("Du", ((Spinner) host.view(R.id.spinnerleft)).getItemAtPosition(1));
        assertEquals("0 DAYS", text(R.id.profileExpireDays));
        assertEquals("Disconnected", text(R.id.btn_login));
    }

    @Test
    public void loadsServerListAndRefreshesIt() throws Exception {
        host.launch();
        assertEquals(List.of("Dubai 1", "Dubai 2", "Abu Dhabi"), host.app.items);
        assertEquals("192.0.2.21", host.app.idserverList.get(2));
        assertEquals(3, servers().getCount());
        // Edits the JSONObject that the server answers from, so the next server-list request
        // returns only the last two entries.
        host.api.data.getJSONArray("servers").remove(0);
        // performClick rather than tap, so the wait below is on the refilled item list instead of
        // on the progress bar.
        host.view(R.id.btn_settings).performClick();
        host.settle(() -> !host.app.items.isEmpty());
        assertEquals(List.of("Dubai 2", "Abu Dhabi"), host.app.items);
        assertEquals(2, servers().getCount());
    }

    @Test
    public void rememberedPinRestoresTheChosenServer() {
        host.launch();
        host.tap(R.id.radioButton);
        assertEquals("1", prefs().getString("rememberPIN", ""));
        // settle lets the spinner's selection callback run before the screen is rebuilt.
        servers().setSelection(2);
        host.settle();
        host.launch();
        assertTrue(((CheckBox) host.view(R.id.radioButton)).isChecked());
        assertEquals("Abu Dhabi", servers().getSelectedItem());
    }

    @Test
    public void chosenServerIsStoredAndOnlyRestoredWithRememberedPin() {
        host.launch();
        servers().setSelection(1);
        host.settle();
        // The position is stored as a string, here "1" for the second server.
        assertEquals("1", prefs().getString("dynamicSpinnerPosition", ""));
        host.launch();
        // With no remembered PIN, the rebuilt screen starts again at the first server.
        assertEquals(0, servers().getSelectedItemPosition());
    }

    @Test
    public void validPinConnects() {
        host.launch();
        servers().setSelection(2);
        host.settle();
        switchOnWith("1234");
        assertEquals("Connected", text(R.id.btn_login));
        // The same day count AccountApi sends for the account's expiry, so both sides agree
        // whatever day the test runs on.
        assertEquals(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2099, 12, 31)) + " DAYS", text(R.id.profileExpireDays));
        // With zero bytes the loop never runs, so the value stays in the first unit, giving "0 B".
        assertEquals(OpenVpnService.humanReadableByteCount(0, false), text(R.id.textUploadMb));
        // The profile is named after the address at the chosen index, index 2 here.
        assertEquals("192.0.2.21", host.service.profile.getName());
        assertTrue(switchOn());
        assertFalse(host.view(R.id.password).isFocusable());
        assertEquals("amira", prefs().getString("usernameOC", ""));
    }

    @Test
    public void switchingOffDisconnects() {
        host.launch();
        switchOnWith("1234");
        host.tap(R.id.switch4);
        // 6 is the disconnected state that the service's stopVPN sets.
        assertEquals(6, host.service.getConnectionState());
        assertEquals("Disconnected", text(R.id.btn_login));
        assertEquals("0 DAYS", text(R.id.profileExpireDays));
        assertEquals("0 kbps", text(R.id.textDownloadKb));
        assertTrue(host.view(R.id.password).isFocusable());
    }

    @Test
    public void refusedPinShowsTheApiMessageAndSwitchesOff() {
        host.launch();
        switchOnWith("9999");
        // The toast shows the message field of the api_status 0 reply.
        assertEquals("Invalid PIN code", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(R.id.btn_login));
        assertFalse(switchOn());
        // An empty PIN is expected to be refused before any request is made.
        switchOnWith("");
        assertEquals("Enter the password", ShadowToast.getTextOfLatestToast());
        assertFalse(switchOn());
    }

    @Test
    public void expiredAccountIsNotConnected() {
        host.launch();
        switchOnWith("4321");
        assertEquals("Your account was expired!", ShadowToast.getTextOfLatestToast());
        assertEquals(6, host.service.getConnectionState());
    }

    @Test
    public void networkErrorShowsToastAndSwitchesOff() throws Exception {
        host.launch();
        host.api.stop();
        switchOnWith("1234");
        // With the server stopped, Volley can't connect, and the toast starts with the error's
        // class name.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("com.android.volley.NoConnectionError"));
        assertFalse(switchOn());
        // Port 0 binds any free port; each request gets a 403 with an empty body, which Volley
        // reports as an AuthFailureError.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, 0);
            exchange.close();
        });
        refusing.start();
        prefs().edit().putString("apiUrl", "http://127.0.0.1:" + refusing.getAddress().getPort()).commit();
        switchOnWith("1234");
        // Safe to stop here because the tap has already waited for the request to finish.
        refusing.stop(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("com.android.volley.AuthFailureError"));
        assertFalse(switchOn());
    }

    @Test
    public void noServerShowsTheApiAnswer() throws Exception {
        host.api.data.put("servers", new JSONArray());
        host.launch();
        // The launch toast shows the raw JSON-quoted body, while the sign-in toast below shows it
        // unquoted.
        assertEquals("\"no available vpn server\"", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.app.items.size());
        switchOnWith("1234");
        assertEquals("no available vpn server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingOnBeforeTheServiceIsBoundSaysLoading() {
        // Makes bindService fail, so the connector never gets a service and the switch can only
        // answer "Loading...".
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, OpenVpnService.class));
        host.launch();
        host.tap(R.id.switch4);
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
        host.tap(R.id.switch4);
        assertEquals("Disconnected", text(R.id.btn_login));
    }
}
