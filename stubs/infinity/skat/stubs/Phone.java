/*
 * Static helpers that set up the Robolectric application, start the service and activity, run the
 * main looper and read the screen back as text.
 */
package infinity.skat.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import infinity.skat.client.MainActivity;
import infinity.skat.client.R;
import infinity.skat.client.SkatService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the phone around the app under Robolectric: what a phone does and Robolectric
 * does not (location granted, GPS on, media info for the raw sounds, the service's binder for
 * bindService, the service started as Android starts it). Used by the start and the tests.
 */
public final class Phone {
    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants location, switches GPS on and lets the raw sounds play. */
    public static void prepare() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every sound reports a fixed 100 ms duration and no preparation delay, unlike real
        // playback, whose length comes from the media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Points the terminal at a dispatch server on this machine. */
    public static void settings(int port, String login, String password) {
        prefs().edit().putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(port))
                .putString("login", login).putString("password", password).commit();
    }

    /** Creates the service, hands its binder to bindService and starts it. */
    public static ServiceController<SkatService> startService() {
        ServiceController<SkatService> service = Robolectric.buildService(SkatService.class).create();
        Intent intent = new Intent(app(), SkatService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), SkatService.class), service.get().onBind(intent));
        // Flags 0 and start id 1 match the first startService call on a phone.
        return service.startCommand(0, 1);
    }

    public static ActivityController<MainActivity> startActivity() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads deliver their work for about millis, running the main looper. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Advances the main looper's clock, running delayed work such as reconnects. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Name of the indicator image a top-panel view shows. */
    public static String image(Activity activity, int id) {
        int res = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
        return res == 0 ? "none" : activity.getResources().getResourceEntryName(res);
    }

    /** The top panel's indicators and the texts of the visible page. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("[net ").append(image(activity, R.id.netIndicator)).append("] [gps ")
                .append(image(activity, R.id.gpsIndicator)).append("] [balance ")
                .append(((TextView) activity.findViewById(R.id.balanceStatus)).getText()).append("] [reserve ")
                .append(((TextView) activity.findViewById(R.id.resOrdersStatus)).getText()).append("]\n");
        for (int id : new int[] {R.id.simpleMessageLayout, R.id.smsMessageLayout}) {
            texts(activity.findViewById(id), sb);
        }
        ViewFlipper flipper = activity.findViewById(R.id.ViewFlipper);
        sb.append("page ").append(flipper.getDisplayedChild()).append(":\n");
        texts(flipper.getCurrentView(), sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                texts(adapter.getView(i, null, (ViewGroup) view), sb);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), sb);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  ").append(((TextView) view).getText().toString().replace("\n", " | ")).append('\n');
        }
    }
}
