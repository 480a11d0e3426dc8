// Stands in for the device that starts the app: it starts the fleet-server replacement (stubs/fleet-server), points
// the app's server setting at it, plays the host's part (permissions, GPS on with a position fix, Play services
// through the shadow in robolectric.properties) and launches LauncherActivity under Robolectric.
package com.obvalin.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.Config;
import com.obvalin.utility.Prefs;
import fleetserver.FleetServer;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * "Start the app": not named *Test, so a plain `mvn test` skips it. The pom's exec:exec@start runs main(), which runs
 * this class through JUnitCore. With -Demail=… -Dpassword=… it signs in and shows the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        FleetServer server = FleetServer.start(0);
        try {
            Application application = RuntimeEnvironment.getApplication();
            // The same two calls the app's manual-server dialog makes.
            Prefs.with(application).save("obvalin_app_manual_mode", server.url());
            Config.setAppMode(application, "MANUAL");
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
            ShadowLocationManager locationManager = shadowOf(application.getSystemService(LocationManager.class));
            locationManager.setLocationEnabled(true);
            locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            locationManager.simulateLocation(position());

            Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            locationManager.simulateLocation(position());
            boolean signIn = waitFor(() -> isShown(launcher.findViewById(R.id.btnSignIn)), 15000);
            show(launcher, signIn ? "sign-in screen" : "launcher (no sign-in screen within 15 s)");

            String email = System.getProperty("email", "");
            String password = System.getProperty("password", "");
            if (signIn && !email.isEmpty() && !password.isEmpty()) {
                ((TextView) launcher.findViewById(R.id.etEmail)).setText(email);
                ((TextView) launcher.findViewById(R.id.etPassword)).setText(password);
                locationManager.simulateLocation(position());
                View signInButton = launcher.findViewById(R.id.btnSignIn);
                signInButton.performClick();
                // Waits for the app's next screen, or for the form to unlock again after a refusal.
                Intent[] next = new Intent[1];
                waitFor(() -> (next[0] = nextAppActivity(application)) != null || signInButton.isClickable(), 20000);
                if (next[0] == null) {
                    waitFor(() -> false, 500);
                    show(launcher, "after Sign in");
                } else {
                    Class<? extends Activity> type =
                            Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
                    Activity activity = Robolectric.buildActivity(type, next[0]).setup().get();
                    waitFor(() -> false, 1000);
                    show(activity, type.getSimpleName());
                }
            }
        } finally {
            server.stop();
        }
    }

    /** The next started activity of the app itself (intents for the system's screens are skipped), or null. */
    private static Intent nextAppActivity(Application application) {
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.obvalin.")) return intent;
        }
        return null;
    }

    private static Location position() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5074);
        location.setLongitude(-0.1278);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Runs the main looper (advancing its clock) until done says so or the real-time deadline passes. */
    private static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    private static boolean isShown(View view) {
        return view != null && view.isShown();
    }

    /** Prints the visible texts (hints in brackets) of the activity and of a dialog on top of it; a PNG when native graphics run. */
    private static void show(Activity activity, String title) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        dump(decor, text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            text.append("--- dialog ---\n");
            dump(dialog.getWindow().getDecorView(), text);
        }
        System.out.println("=== " + title + " ===\n" + text + "===================");
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            File out = new File(System.getProperty("screen.png", "target/start.png"));
            out.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
        }
    }

    private static void dump(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (shown != null && shown.length() > 0) text.append(shown).append('\n');
            else if (hint != null && hint.length() > 0) text.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), text);
        }
    }
}
