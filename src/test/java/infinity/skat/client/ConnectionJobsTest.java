/*
 * Exercises connecting, logging in, keeping and recovering the link, falling back to the reserve
 * server, and the login dialog. Each check goes against DispatchServer logs and the image on the
 * network indicator. Sessions are followed through the "sid" preference. A login stores one
 * starting with S, a stored one is offered first as "$SID;", and changing the login or pressing
 * Settings in the dialog empties it. Timed steps use Phone.settle and Phone.later to get past ping
 * and reconnect delays.
 */
package infinity.skat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import infinity.skat.stubs.DispatchServer;
import infinity.skat.stubs.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ConnectionJobsTest extends AppTest {

    /** Log in with login and password; indicator, requests, session and notification. */
    @Test
    public void startLogsInAndAsksForData() throws Exception {
        start();
        // The first command must be the login, in the form "$LOGIN;login;password;version".
        assertEquals("$LOGIN;driver;secret;1.0", server.log().get(0));
        // Only the presence of the four follow-up requests is checked, not their order.
        assertTrue(server.log().containsAll(java.util.Arrays.asList("$GETSETTINGS", "$RGNS", "$BLNC", "$GETRTS")));
        assertEquals("satelliteon", Phone.image(activity, R.id.netIndicator));
        // The session id from the server is kept in preferences for later restarts.
        assertTrue(Phone.prefs().getString("sid", "").startsWith("S"));
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted while connected.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** A stored session is resumed; an unknown one makes it log in again; completions resent. */
    @Test
    public void staleSessionLogsInAgainAndResendsCompletions() throws Exception {
        // A stored "OLD" session and one saved completion line are in place before launch.
        Phone.prefs().edit().putString("sid", "OLD").commit();
        writeFile("completeorders", "77;350;4200;60\n");
        start();
        // The stored session is tried before any login, and the full login comes second because
        // the server does not accept it.
        assertTrue(server.log().get(0).startsWith("$SID;OLD;"));
        assertEquals("$LOGIN;driver;secret;1.0", server.log().get(1));
        // The saved line "77;350;4200;60" is resent unchanged, behind the "$CMPLT;" prefix.
        assertTrue(server.log().contains("$CMPLT;77;350;4200;60"));
    }

    /**
     * Answered pings keep the session past several timeouts; a missed ping closes the
     * connection, two tries on the main server, then the reserve.
     */
    @Test
    public void missedPingsReconnectAndSwitchToReserve() throws Exception {
        DispatchServer reserve = new DispatchServer(0, "driver", "secret");
        // A one-second ping interval and timeout make a missed ping show within seconds; the
        // reserve entries point at the second server.
        Phone.prefs().edit().putString("ping_interval", "1").putString("ping_timeout", "1")
                .putString("reservServer", "127.0.0.1").putString("reservPort", String.valueOf(reserve.getPort()))
                .commit();
        start();
        // Seven seconds cover several ping rounds; the indicator staying on, with no "$SID;"
        // resume, shows that answered pings kept the first session.
        Phone.settle(7000);
        assertEquals("satelliteon", Phone.image(activity, R.id.netIndicator));
        assertTrue(server.log().stream().noneMatch(c -> c.startsWith("$SID;")));
        // With the main server silenced, the next ping goes unanswered and the indicator must
        // switch to reconnect.
        server.setSilent(true);
        awaitNet("satellitereconnect");
        int resumes = 0;
        // Each pass advances 5 s and counts one resumed session, and the loop ends on the first
        // pass without a "$SID;". Exactly two resumes on the main server are expected before the
        // switch.
        for (int i = 0; i < 4; i++) {
            Phone.later(5000);
            if (server.waitFor("$SID;", 2000) == null) break;
            resumes++;
            awaitNet("satelliteon");
            awaitNet("satellitereconnect");
        }
        assertEquals(2, resumes);
        // After the two tries the login goes to the reserve, and the indicator shows the reserve
        // variant "satelliteon2".
        assertNotNull(reserve.waitFor("$LOGIN;driver;secret", 5000));
        Phone.settle(300);
        assertEquals("satelliteon2", Phone.image(activity, R.id.netIndicator));
        reserve.close();
    }

    /** A connection the server closes is taken up again without waiting for a ping. */
    @Test
    public void closedConnectionReconnects() throws Exception {
        start();
        // Drained so that the "$SID;" wait below only sees the resume after the drop.
        server.drain();
        server.dropConnection();
        awaitNet("satellitereconnect");
        // No ping settings are shortened in this test, so the resume within 5 s comes from the
        // closed connection itself.
        Phone.later(5000);
        assertNotNull(server.waitFor("$SID;", 5000));
        awaitNet("satelliteon");
    }

    /** An unreachable main server is tried again, then the reserve takes over. */
    @Test
    public void unreachableMainServerSwitchesToReserve() throws Exception {
        DispatchServer reserve = new DispatchServer(0, "driver", "secret");
        // Binding and then closing a server socket yields a local port with no listener, so
        // connecting to the main server fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        Phone.prefs().edit().putString("mainPort", String.valueOf(closed.getLocalPort()))
                .putString("reservServer", "127.0.0.1").putString("reservPort", String.valueOf(reserve.getPort()))
                .commit();
        launch();
        String login = null;
        // Up to four rounds of settling plus a 10 s advance, stopping once the reserve logs a
        // login; the extra rounds leave room for the retries on the main server first.
        for (int i = 0; i < 4 && login == null; i++) {
            Phone.settle(300);
            Phone.later(10000);
            login = reserve.waitFor("$LOGIN;driver;secret", 1000);
        }
        assertNotNull(login);
        awaitNet("satelliteon2");
        reserve.close();
    }

    /**
     * Polls the indicator up to 100 times, 100 ms apart (about 10 s), then asserts, so a timeout
     * fails showing the last image seen.
     */
    private void awaitNet(String image) throws Exception {
        for (int i = 0; i < 100 && !image.equals(Phone.image(activity, R.id.netIndicator)); i++) {
            Phone.settle(100);
        }
        assertEquals(image, Phone.image(activity, R.id.netIndicator));
    }

    /** With asklogin the dialog asks, and OK connects with what was typed. */
    @Test
    public void askLoginConnectsWithTypedLogin() throws Exception {
        // Empty stored credentials plus asklogin bring up the dialog, and the typed values must be
        // what gets sent.
        Phone.prefs().edit().putBoolean("asklogin", true).putString("login", "").putString("password", "").commit();
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.loginEdit)).setText("driver");
        ((EditText) dialog.findViewById(R.id.passwordEdit)).setText("secret");
        dialog.findViewById(R.id.loginOkButton).performClick();
        assertEquals("$LOGIN;driver;secret;1.0", expect("$LOGIN"));
        Phone.settle(300);
        assertEquals("satelliteon", Phone.image(activity, R.id.netIndicator));
    }

    /** Settings in the login dialog opens the settings and drops the session; Exit ends. */
    @Test
    public void loginDialogSettingsAndExit() throws Exception {
        // A stored session "X" lets the test see that Settings empties it.
        Phone.prefs().edit().putBoolean("asklogin", true).putString("sid", "X").commit();
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.loginSettingsButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Opening the settings from the dialog has already cleared "sid" to "".
        assertEquals("", Phone.prefs().getString("sid", null));
        dialog.findViewById(R.id.loginExitButton).performClick();
        assertTrue(activity.isFinishing());
        // Exit both finishes the activity and stops SkatService.
        assertEquals(SkatService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    /** The settings screen shows the keys; a changed login drops the session and is used. */
    @Test
    public void changedSettingsDropSessionAndRefreshConnection() throws Exception {
        // setup runs the settings activity through its lifecycle so findPreference can see the
        // keys declared in XML.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : new String[] {"mainServer", "mainPort", "reservServer", "reservPort", "asklogin",
                "login", "password", "theme", "screen_orientation"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        start();
        Phone.prefs().edit().putString("login", "driver2").commit();
        // Writing the login preference is enough to empty the session; no restart is needed.
        assertEquals("", Phone.prefs().getString("sid", null));
        // A session error from the server triggers a login with the new name, "driver2".
        receive("$ERR;sessionerror;Сессия не найдена");
        assertEquals("$LOGIN;driver2;secret;1.0", expect("$LOGIN;driver2"));
    }
}
