/*
 * Runs a VPN login screen. On create it restores saved credentials and the remembered server index
 * from default shared preferences, then POSTs to the account API for the server list, which fills
 * the name and address lists held by the Application object. Turning the switch on while the
 * service reports state 6 sends the password to the login endpoint. parseData checks that reply,
 * stores the account fields and starts a profile for the selected address. A VPNConnector bound in
 * onResume and unbound in onPause feeds service updates to updateUI, which mirrors connection
 * state onto labels, switch and input focus.
 */
package com.elroro.mavpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.Application;
import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.angads25.toggle.LabeledSwitch;
import com.github.angads25.toggle.interfaces.OnToggledListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContainActivity extends AppCompatActivity {
    private List<String> idserverList;
    private TextView loginTxtView;
    private TextView settingsTxtView;
    private LabeledSwitch labeledSwitch;

    private TextView daysLeftTxtView;

    private TextView downloadSpeed;
    private TextView uploadSpeed;

    private TextView downloadVolume;
    private TextView uploadVolume;

    private EditText password;
    private EditText username;

    private Button signInButton;

    private Context context;
    private Spinner dynamicSpinner;
    private Spinner leftSpinner;

    private ArrayAdapter<String> adapter;

    private ProgressBar progressBar;
    private CheckBox rememberPin;

    private Application application;
    /**
     * Recreated in every onResume and unbound in onPause, so it is usable only between those
     * calls; the switch handler treats a null service field as still loading.
     */
    private VPNConnector mConn;
    private RequestQueue requestQueue;

    /**
     * Index into both Application lists; restored from the dynamicSpinnerPosition preference,
     * overwritten on each spinner selection and reset to 0 when a fetched list is too short for
     * it.
     */
    private Integer dynamicSpinnerPosition;

    public static int NOTIFICATION_ID = 1;

    /**
     * Set only by updateUI on states 5 and 6; any other state leaves the previous value.
     */
    private boolean connectionStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        rememberPin = findViewById(R.id.radioButton);

        password = findViewById(R.id.password);
        username = findViewById(R.id.username);

        context = getApplicationContext();

        // Saves the checkbox as "1" or "0" on every click; commit writes synchronously, so a later
        // server-list fetch reads the new value when deciding whether to restore the selection.
        rememberPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor sPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                if (rememberPin.isChecked()){
                    sPref.putString("rememberPIN", "1");
                }else{
                    sPref.putString("rememberPIN", "0");
                }

                sPref.commit();
            }
        });

        // With remember on, both fields are prefilled from usernameOC and passwordOC, which
        // parseData writes after an accepted login; a missing key yields an empty field.
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("rememberPIN", "0").equals("1")) {
            rememberPin.setChecked(true);
            String responseNameID = PreferenceManager.getDefaultSharedPreferences(context).getString("usernameOC", "");
            String responsePIN = PreferenceManager.getDefaultSharedPreferences(context).getString("passwordOC", "");
            username.setText(responseNameID);
            password.setText(responsePIN);
        } else {
            rememberPin.setChecked(false);
        }

        String responsePIN = PreferenceManager.getDefaultSharedPreferences(context).getString("passwordOC", "");
        // Clears the password whenever remember is off, so a stored passwordOC is shown only in
        // the remembered case.
        password.setText(rememberPin.isChecked() ? responsePIN : "");

        idserverList = new ArrayList<>();
        loginTxtView = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        settingsTxtView = findViewById(R.id.btn_settings);
        // Tapping the settings label refetches the server list, clearing and rebuilding the shared
        // lists.
        settingsTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOCSVpnServerList();
            }
        });

        loginTxtView.setEnabled(true);

        labeledSwitch = findViewById(R.id.switch4);
        labeledSwitch.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(LabeledSwitch labeledSwitch, boolean isOn) {
                if (isOn) {
                    labeledSwitch.setColorOn(Color.parseColor("#0ba925"));
                    labeledSwitch.setColorOff(Color.parseColor("#ffffff"));

                    // Turning the switch on before the connector has a bound service only shows a
                    // toast; no login is attempted.
                    if (mConn.service == null) {
                        showToast("Loading...");
                        return;
                    }

                    // 6: disconnected
                    if (mConn.service.getConnectionState() == 6) {

                        // Login starts only from state 6; in any other state turning the switch on
                        // just recolors it.
                        loginUser();

                    }

                } else {

                    // Stops the VPN if a service is bound, then writes "0" to the days preference
                    // before setExpireDate, so the label reads "0 DAYS".
                    loginTxtView.setText("Disconnecting...");
                    if (mConn.service != null) {
                        mConn.service.stopVPN();
                    }
                    progressBar.setVisibility(View.GONE);
                    loginTxtView.setText("Disconnected");

                    labeledSwitch.setColorOn(Color.parseColor("#ffffff"));
                    labeledSwitch.setColorOff(Color.parseColor("#4341a2"));

                    SharedPreferences.Editor sPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    sPref.putString("days", "0");
                    sPref.commit();
                    setExpireDate("0");
                }
            }
        });

        daysLeftTxtView = findViewById(R.id.profileExpireDays);

        downloadSpeed = findViewById(R.id.textDownloadKb);
        uploadSpeed = findViewById(R.id.textUploadKb);

        downloadVolume = findViewById(R.id.textDownloadMb);
        uploadVolume = findViewById(R.id.textUploadMb);

        application = (Application) getApplication();

        dynamicSpinner = findViewById(R.id.spinneright);

        leftSpinner = findViewById(R.id.spinnerleft);


        leftSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_spinner_item, new String[]{"Etisalat", "Du"}));

        // Stored as a string; "0" picks the first server, and a non-numeric value throws
        // NumberFormatException here.
        dynamicSpinnerPosition = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("dynamicSpinnerPosition", "0"));

        // Each selection, including ones the framework fires after setAdapter or setSelection, is
        // saved as the new index.
        dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                dynamicSpinnerPosition = i;
                SharedPreferences.Editor sPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                sPref.putString("dynamicSpinnerPosition", String.valueOf(i));
                sPref.commit();

                String item = (String) adapterView.getItemAtPosition(i);
                Log.v("item", item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Shows the days value stored by a previous login, for example "12" gives "12 DAYS".
        setExpireDate("0");
        // Must exist before getOCSVpnServerList, which adds its request to this queue.
        requestQueue = Volley.newRequestQueue(context);
        getOCSVpnServerList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Colors are reapplied because the on and off palettes swap with connection state.
        if (labeledSwitch.isOn()) {
            labeledSwitch.setColorOn(Color.parseColor("#0ba925"));
            labeledSwitch.setColorOff(Color.parseColor("#ffffff"));
        } else {
            labeledSwitch.setColorOn(Color.parseColor("#ffffff"));
            labeledSwitch.setColorOff(Color.parseColor("#4341a2"));
        }

        // Each update from the service is routed to updateUI on this activity.
        mConn = new VPNConnector(context, true) {
            @Override
            public void onUpdate(final OpenVpnService service) {
                updateUI(service);
            }
        };

    }

    @Override
    public void onPause() {
        // Pairs with startActiveDialog in updateUI, so the service no longer shows dialogs on this
        // paused activity.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so no further requests are processed once the activity is
        // gone.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Handles the login reply. api_status "0" means rejection: a blank password gets a prompt,
     * otherwise the server message is shown, and the switch resets to off. Any other status needs
     * username, expired_on and days keys; a missing key or non-JSON body goes to the catch, which
     * resets the switch the same way.
     */
    public void parseData(String response) {
        // Tolerates whitespace around the body before JSON parsing.
        final String trimmedResponse = response.trim();

        try {
            JSONObject object = new JSONObject(trimmedResponse);
            String status = object.getString("api_status");
            if (status.equals("0")) {
                if (password.getText().toString().isEmpty()) {
                    showToast("Enter the password");
                } else {
                    final String message = object.getString("message");
                    showToast(message);
                }
                loginTxtView.setText("Connect");
                labeledSwitch.setOn(false);

                labeledSwitch.setColorOn(Color.parseColor("#ffffff"));
                labeledSwitch.setColorOff(Color.parseColor("#4341a2"));
            } else {
                final String resUsername = object.getString("username");
                final String resPassword = password.getText().toString();
                final String resExpiredOn = object.getString("expired_on");
                final String resDaysLeft = object.getString("days");

                // Checks run in order: empty username, negative days, then server index. Days "-1"
                // reports expiry while "0" passes; a non-numeric days string throws
                // NumberFormatException out of this method.
                if (resUsername.isEmpty()) {
                    showToast("Please input the correct PINCODE!");
                } else if (Integer.valueOf(resDaysLeft) < 0) {
                    showToast("Your account was expired!");
                } else if (application.idserverList.size() <= dynamicSpinnerPosition) {
                    showToast("no available vpn server");
                } else {
                    if (password.getText().toString().equals(resPassword)) {

                        progressBar.setVisibility(View.GONE);

                        // Committed before setExpireDate, which reads the days preference, and
                        // before the next onCreate prefill reads usernameOC and passwordOC.
                        SharedPreferences.Editor sPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        sPref.putString("expired_on", resExpiredOn);
                        sPref.putString("usernameOC", resUsername);
                        sPref.putString("days", resDaysLeft);
                        sPref.putString("passwordOC", resPassword);
                        sPref.putString("idserver", "");
                        sPref.commit();

                        // Bounds were checked above, so this address lookup cannot go out of
                        // range.
                        String selectedVPN = application.idserverList.get(dynamicSpinnerPosition);

                        setExpireDate(resDaysLeft);

                        showToast("If connect, this pin others device also account will be blocked");

                        // The profile is built from the server address alone; startVPN passes only
                        // its UUID onward.
                        VpnProfile profile = ProfileManager.create(selectedVPN);

                        startVPN(profile);

                    } else {
                        showToast("Please input the correct PINCODE!");
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            showToast(e.toString());
            loginTxtView.setText("Connect");
            labeledSwitch.setOn(false);
            labeledSwitch.setColorOn(Color.parseColor("#ffffff"));
            labeledSwitch.setColorOff(Color.parseColor("#4341a2"));
        }
    }


    /**
     * Called on each service update. The connection preference flips only on transitions, so the
     * focus changes run once per connect or disconnect; for example, state 5 with a stored "1"
     * refreshes only the labels and switch.
     */
    private void updateUI(OpenVpnService mService) {
        int lastState = mService.getConnectionState();
        // Ties service dialogs to this activity; onPause undoes it with stopActiveDialog.
        mService.startActiveDialog(this);

        String resConnection = PreferenceManager.getDefaultSharedPreferences(context).getString("connection", "0");

        // 5: connected
        if (lastState == 5) {

            final String message = getString(R.string.state_connected_to, mService.profile.getName());

            // Speed and volume labels show the same rx and tx counters, formatted with different
            // flags to humanReadableByteCount.
            downloadSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, true));
            uploadSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, true));

            downloadVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
            uploadVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));

            loginTxtView.setText("Connected");
            labeledSwitch.setOn(true);
            labeledSwitch.setColorOn(Color.parseColor("#0ba925"));
            labeledSwitch.setColorOff(Color.parseColor("#ffffff"));
            loginTxtView.setTextColor(Color.parseColor("#0ba925"));

            if (resConnection.equals("0")) {
                SharedPreferences.Editor sPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                sPref.putString("connection", "1");
                sPref.commit();
                // Locks the credential fields while connected; the disconnected branch below
                // restores both focus flags.
                username.setFocusable(false);
                password.setFocusable(false);
                password.setFocusableInTouchMode(false);
            }
            connectionStatus = true;
        }

        // 6: disconnected
        if (lastState == 6) {

            // Counter labels are reset to fixed text because the connector's stats are not read in
            // this state.
            uploadVolume.setText("0 mbps");
            downloadVolume.setText("0 mbps");
            uploadSpeed.setText("0 kbps");
            downloadSpeed.setText("0 kbps");
            loginTxtView.setText("Disconnected");
            labeledSwitch.setOn(false);
            labeledSwitch.setColorOn(Color.parseColor("#ffffff"));
            labeledSwitch.setColorOff(Color.parseColor("#4341a2"));
            loginTxtView.setTextColor(Color.parseColor("#4341a2"));

            if (resConnection.equals("1")) {
                SharedPreferences.Editor sPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                sPref.putString("connection", "0");
                sPref.commit();
                username.setFocusable(true);
                username.setFocusableInTouchMode(true);
                password.setFocusableInTouchMode(true);
                password.setFocusable(true);
            }
            connectionStatus = false;

        }

    }


    /**
     * Centers the message by casting the toast's view to a LinearLayout and aligning its first
     * child, which is assumed to be a TextView.
     */
    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);

        LinearLayout linearLayout = (LinearLayout) toast.getView();
        if (linearLayout.getChildCount() > 0) {
            TextView messageTextView = (TextView) linearLayout.getChildAt(0);
            messageTextView.setGravity(Gravity.CENTER);
        }

        toast.show();
    }

    /**
     * The target activity receives the profile UUID string under a key prefixed with this package
     * name.
     */
    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(context, GrantPermissionsActivity.class);

        intent.putExtra(context.getPackageName() + ".UUID", profile.getUUID().toString());

        intent.setAction(Intent.ACTION_MAIN);

        startActivity(intent);
    }

    /**
     * Label text comes from the days preference, e.g. "30" gives "30 DAYS".
     */
    private void setExpireDate(String expiredDate) {

        String expireDateDays = PreferenceManager.getDefaultSharedPreferences(context).getString("days", "0");

        expireDateDays = expireDateDays + " DAYS";

        daysLeftTxtView.setText(expireDateDays);
    }


    /** The account API's address, from the apiUrl setting. */
    private String apiUrl() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("apiUrl", "https://vpn-service.example");
    }

    /**
     * Fetches the server list. The shared lists are cleared before the request, so while it is
     * pending, or after it fails, parseData's bounds check reports no available server.
     */
    private void getOCSVpnServerList() {

        final ArrayList<String> items = application.items;
        final List<String> idserverList = application.idserverList;

        items.clear();
        idserverList.clear();

        // POSTs with an empty parameter map to the serverinfo path of the configured API address.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,apiUrl() + "/serverinfo.php",
                new Response.Listener<String>() {

                    @Override

                    public void onResponse(String response) {

                        progressBar.setVisibility(View.GONE);

                        // The server's no-server reply is a JSON string literal, so the comparison
                        // includes the quote characters, and the raw text is shown.
                        if (response.equals("\"no available vpn server\"")) {
                            Toast.makeText(context, response, Toast.LENGTH_LONG).show();
                        } else {
                            try {

                                JSONArray jsonArray = new JSONArray(response);

                                ArrayList<String> items = application.items;
                                List<String> idserverList = application.idserverList;

                                items.clear();

                                idserverList.clear();

                                // Builds parallel lists: index i in items holds the display name
                                // for the address at index i in idserverList. A missing key throws
                                // mid-loop and leaves the lists partly filled.
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    items.add(jsonObject.getString("name"));

                                    idserverList.add(jsonObject.getString("ip"));

                                }

                                // The adapter wraps the shared items list, so later clears of that
                                // list change what it reports after notifyDataSetChanged.
                                adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, items);

                                dynamicSpinner.setAdapter(adapter);


                                // With 2 servers and a saved index of 4, 1 < 4 resets the index to
                                // 0.
                                if (application.idserverList.size() - 1 < dynamicSpinnerPosition) {
                                    dynamicSpinnerPosition = 0;
                                }

                                // The saved selection is restored only when remember is on;
                                // otherwise the spinner keeps its default first item.
                                if (PreferenceManager.getDefaultSharedPreferences(context).getString("rememberPIN", "").equals("1")) {
                                    dynamicSpinner.setSelection(dynamicSpinnerPosition);
                                }

                                adapter.notifyDataSetChanged();

                                loginTxtView.setEnabled(true);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast(e.toString());
                            }
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed fetch only hides the progress bar; the lists stay empty from
                        // the clearing above.
                        progressBar.setVisibility(View.GONE);
                    }
                }) {

            @Override

            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                return params;

            }

        };

        // Waits up to 50 seconds; retry rethrows the error, so the first failure goes straight to
        // the error listener with no second attempt.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        requestQueue.add(stringRequest);
    }



    /**
     * Sends the trimmed password to the login endpoint and passes the raw reply to parseData; a
     * network error resets the UI to Connect with the switch off.
     */
    private void loginUser() {

        loginTxtView.setText("Connecting...");

        progressBar.setVisibility(View.VISIBLE);

        // Captured once as a final local, so getParams, which Volley calls later when building the
        // body, sends the value present when the switch was flipped.
        final String password = ContainActivity.this.password.getText().toString().trim();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,apiUrl() + "/phcyber2019.php",
                new Response.Listener<String>() {

                    @Override

                    public void onResponse(String response) {
                        parseData(response);
                        progressBar.setVisibility(View.GONE);

                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Shows the Volley error text and restores the same off state that
                        // parseData uses for a rejection.
                        showToast(error.toString());
                        progressBar.setVisibility(View.GONE);
                        loginTxtView.setText("Connect");
                        labeledSwitch.setOn(false);
                        labeledSwitch.setColorOn(Color.parseColor("#ffffff"));
                        labeledSwitch.setColorOff(Color.parseColor("#4341a2"));
                    }
                }) {

            @Override

            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("password", password);

                return params;

            }

        };

        // Same single-attempt, 50-second policy as the server-list request.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        requestQueue.add(stringRequest);

    }


}
