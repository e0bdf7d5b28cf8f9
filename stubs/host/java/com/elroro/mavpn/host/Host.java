// Host side: does under Robolectric what Android does for the app, for the start and the tests alike:
// serves the account API stand-in and points the app at it, binds OpenVpnService, launches
// ContainActivity, runs the activities and services that the app starts, and reads the screen.
package com.elroro.mavpn.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.openconnect.Application;
import app.openconnect.core.OpenVpnService;

import com.elroro.mavpn.ContainActivity;
import com.elroro.mavpn.R;
import com.github.angads25.toggle.LabeledSwitch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public final Application app = (Application) RuntimeEnvironment.getApplication();
    public final AccountApi api;
    public final OpenVpnService service = Robolectric.setupService(OpenVpnService.class);
    public ActivityController<ContainActivity> screen;

    public Host() throws Exception {
        api = new AccountApi("stubs/host/accounts.json", 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("apiUrl", api.url()).commit();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), service.onBind(null));
    }

    /** Opens the screen as the launcher does (closing one already open) and waits for the server list. */
    public ContainActivity launch() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        screen = Robolectric.buildActivity(ContainActivity.class).setup();
        settle();
        return screen.get();
    }

    public <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    /** Taps a view as the user does, then lets the app finish what the tap began. */
    public void tap(int id) {
        view(id).performClick();
        settle();
    }

    /** Settles until no request is under way (the progress bar is hidden). */
    public void settle() {
        settle(() -> view(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** Runs the main looper, and each activity and service that the app starts, until done. */
    @SuppressWarnings("unchecked")
    public void settle(BooleanSupplier done) {
        ShadowApplication application = shadowOf(app);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent started = application.getNextStartedActivity();
            if (started != null) {
                try {
                    Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if ((started = application.getNextStartedService()) != null) {
                service.onStartCommand(started, 0, 1);
            } else if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** What the screen shows: each view's id and text, state or selection (of its items), then the latest toast. */
    public String read() {
        StringBuilder out = new StringBuilder();
        read(screen.get().findViewById(android.R.id.content), out);
        return out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).toString();
    }

    private static void read(View view, StringBuilder out) {
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                read(((ViewGroup) view).getChildAt(i), out);
            }
            return;
        }
        if (view.getId() != View.NO_ID) {
            out.append(view.getResources().getResourceEntryName(view.getId())).append(": ");
        }
        if (view instanceof CompoundButton) {
            out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText());
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < spinner.getCount(); i++) {
                items.add(spinner.getItemAtPosition(i));
            }
            out.append(spinner.getSelectedItem()).append(" of ").append(items);
        } else if (view instanceof LabeledSwitch) {
            out.append(((LabeledSwitch) view).isOn() ? "ON" : "OFF");
        } else {
            out.append(view.getVisibility() == View.VISIBLE ? "shown" : "hidden");
        }
        out.append('\n');
    }
}
