/*
 * Screen-level tests that drive the activity through the inherited start, tap, receive and expect
 * helpers while the test server exchanges commands with it. They cover messaging and its back-key
 * path, the GPS indicator and status page with satellite drawing, the GPS-off question, web pages
 * that post the login, menus with exit, and the crash handler. Pages are checked by their numeric
 * index. Location and dialog events come from Robolectric shadows, with Phone.idle letting queued
 * work run before each assertion.
 */
package infinity.skat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import infinity.skat.stubs.Phone;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class ScreensTest extends AppTest {

    /** Records what is posted, which the stock WebView shadow does not. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static, so the test reads them without reaching the shadow instance. They keep the last
         * post, so each test that reads them must cause a post first.
         */
        static String url;
        static String body;

        /**
         * The body is decoded with the platform default charset, which is enough for the ASCII
         * form body asserted below.
         */
        @Implementation
        protected void postUrl(String url, byte[] body) {
            PostRecordingWebView.url = url;
            PostRecordingWebView.body = new String(body);
        }
    }

    /**
     * Takes the adapter's last item through String.valueOf, so the asserted form ("0 < text") is
     * whatever that item's toString gives.
     */
    private String lastChat() {
        AdapterView<?> list = activity.findViewById(R.id.messegesListView);
        return String.valueOf(list.getAdapter().getItem(list.getAdapter().getCount() - 1));
    }

    /** Incoming message, reply, delivery notice, templates and message from an order. */
    @Test
    public void messages() throws Exception {
        start();
        receive("$SMS;0;Привет, где вы?");
        // The terminal acknowledges an incoming SMS with $SMSOK before anything is tapped.
        expect("$SMSOK");
        assertTrue(visible(R.id.smsMessageLayout));
        assertEquals("(0) Привет, где вы?", text(R.id.smsTextView));
        assertEquals("0 < Привет, где вы?", lastChat());
        tap(R.id.smsTextView);
        assertEquals(9, page());
        assertEquals("0", text(R.id.msgToEdit));
        ((EditText) activity.findViewById(R.id.msgBodyEdit)).setText("Подъезжаю");
        tap(R.id.msgSendButton);
        expect("$SMS;0;Подъезжаю");
        assertEquals(4, page());
        // The same $SMSOK arriving from the server is a delivery notice and becomes a new chat
        // line from 0.
        receive("$SMSOK");
        assertEquals("0 < Сообщение доставлено", lastChat());
        // Templates arrive as a ';'-separated list; tapping item 1 sends the second text, so list
        // positions follow the command's order.
        receive("$SMSTMPLTS;Еду;Буду через 5 минут");
        tap(R.id.templateMessageButton);
        assertEquals(10, page());
        tapItem(R.id.messageTemplatesView, 1);
        expect("$SMS;0;Буду через 5 минут");
        receive("$ORD;101;1;1;Мира 3;Петр;");
        tap(R.id.messageFromOrderButton);
        assertEquals(9, page());
        assertEquals("0", text(R.id.msgToEdit));
        // Back from compose leads to the message list (4) even though compose was opened from the
        // order; a second back returns to page 11.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(4, page());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(11, page());
    }

    /** GPS indicator, status page with the satellite view, $GPS and $TRACK. */
    @Test
    public void gpsStatusAndPositionReports() throws Exception {
        // Set before start so that position reports follow quickly; the loop below still skips
        // reports sent before the simulated position.
        Phone.prefs().edit().putString("gps_interval", "1").commit();
        start();
        LocationManager lm = Phone.locationManager();
        shadowOf(lm).simulateGnssStatusStarted();
        shadowOf(lm).simulateGnssStatusFirstFix(1000);
        Phone.idle();
        assertEquals("satelliteon", Phone.image(activity, R.id.gpsIndicator));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        shadowOf(lm).simulateLocation(location);
        // Three satellites, the third with usedInFix false. The status text "2/3" is therefore
        // used over visible.
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 25, 30, 180, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 10, 10, 270, true, true, false, false, 0, false, 0)
                .build());
        Phone.idle();
        tap(R.id.gpsStatusButton);
        assertEquals(6, page());
        assertEquals("2/3", text(R.id.gpsStatus));
        assertEquals("Спутников в поле видимости: 3", text(R.id.gpsStatusInView));
        assertEquals("Долгота: 37.61", text(R.id.gpsLon));
        // satCount is private to GPSStatusView, so reflection reads it to check that the view got
        // all three satellites.
        Field count = GPSStatusView.class.getDeclaredField("satCount");
        count.setAccessible(true);
        assertEquals(3, count.getInt(activity.findViewById(R.id.gpsSignalView)));
        GnssStatus.Builder twelve = new GnssStatus.Builder();
        for (int prn = 1; prn <= 12; prn++) {
            twelve.addSatellite(GnssStatus.CONSTELLATION_GPS, prn, 20, 30, 90, true, true, true, false, 0, false, 0);
        }
        shadowOf(lm).simulateGnssStatus(twelve.build());
        Phone.idle();
        GPSStatusView signal = activity.findViewById(R.id.gpsSignalView);
        // onDraw is called outside a layout pass, so the view is given a 480×96 size first. The
        // Canvas subclass records the x of every drawText call.
        signal.layout(0, 0, 480, 96);
        List<Float> columns = new ArrayList<Float>();
        signal.onDraw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                columns.add(x);
            }
        });
        // With two texts per satellite column, index 22 belongs to the twelfth column, which must
        // lie past the middle (240).
        assertTrue("12th column at " + columns.get(22), columns.get(22) > 240); // spread over the width
        String gps;
        // Reports sent before the simulated position carry other coordinates; $GPS puts longitude
        // first, so the loop waits for 37.61.
        do {
            gps = expect("$GPS;");
        } while (!gps.startsWith("$GPS;37.61"));
        receive("$ORD;101;1;1;Мира 3;Петр;");
        tap(R.id.startOrderButton);
        // $TRACK carries the order id and then the same longitude once the order is started.
        assertTrue(expect("$TRACK;").startsWith("$TRACK;101;37.61"));
    }

    /** With GPS off the terminal asks to switch it on; "no" stops the question. */
    @Test
    public void gpsOffQuestion() throws Exception {
        // Disabling the GPS provider before start makes the question appear at startup.
        shadowOf(Phone.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(question).getMessage().toString().startsWith("GPS выключен"));
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        // Clearing the recorded dialogs first means a null latest dialog after pause and resume
        // shows the question was not asked again.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        Phone.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Statistics and ads post the login to the server's site; update site and browser. */
    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void statisticsAdsAndUpdateSite() throws Exception {
        start();
        tap(R.id.openStatisticButton);
        // The login and password from the settings are posted as a form body to /mobile/ on the
        // server's host over https.
        assertEquals("https://127.0.0.1/mobile/", PostRecordingWebView.url);
        assertEquals("username=driver&password=secret&this_is_the_login_form=1", PostRecordingWebView.body);
        assertEquals(13, page());
        tap(R.id.openAdsButton);
        assertEquals("https://127.0.0.1/mobile/ads/", PostRecordingWebView.url);
        // The update site is not loaded in the WebView; it is opened through an ACTION_VIEW
        // intent.
        tap(R.id.openUpdateSite);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://a.dispatch.example/", site.getDataString());
    }

    /** Main menu grid, back key mapping and the options menu. */
    @Test
    public void menusAndNavigation() throws Exception {
        start();
        tapItem(R.id.menuGrid, 0);
        assertEquals(1, page());
        // Back from page 1 returns to the menu and reports the key handled; on the menu it returns
        // false, leaving the key to the system.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(0, page());
        assertEquals(false, activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        // The status page opened from page 5 returns to 5 on back, so back goes to the page it was
        // opened from.
        tapItem(R.id.menuGrid, 4);
        tap(R.id.gpsStatusButton);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(5, page());
        tapItem(R.id.menuGrid, 3);
        assertEquals(4, page());
        shadowOf(activity).clickMenuItem(R.id.aboutMenuItem);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("SKAT Android v1.0"));
        shadowOf(activity).clickMenuItem(R.id.settingsMenuItem);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening settings leaves the stored sid as the empty string.
        assertEquals("", Phone.prefs().getString("sid", null));
        // Menu item 1 opens the taximeter. While it runs, back is refused and exit does nothing
        // until the taximeter is stopped and closed.
        tapItem(R.id.menuGrid, 1);
        assertEquals(false, activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        shadowOf(activity).clickMenuItem(R.id.exitMenuItem);
        assertEquals(false, activity.isFinishing());
        tap(R.id.taxometrStopButton);
        tap(R.id.taxometrCloseButton);
        shadowOf(activity).clickMenuItem(R.id.exitMenuItem);
        assertTrue(activity.isFinishing());
    }

    /** The screen installs the crash handler, which writes the report and hands it on. */
    @Test
    public void crashReports() throws Exception {
        // launch() replaces the process-wide default handler, so the old one is restored in
        // finally to keep later tests unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            launch();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
            final Throwable[] handedOn = new Throwable[1];
            // Set before the handler under test is built, so it is the default that handler hands
            // the crash on to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
            File folder = Files.createTempDirectory("crash").toFile();
            IllegalStateException crash = new IllegalStateException("boom");
            new CustomExceptionHandler(folder.getPath(), "1.0").uncaughtException(Thread.currentThread(), crash);
            // The report is the only file in the new temporary folder; it must name the version
            // passed in and the exception's toString.
            String report = new String(Files.readAllBytes(folder.listFiles()[0].toPath()), "UTF-8");
            assertTrue(report.contains("1.0"));
            assertTrue(report.contains("java.lang.IllegalStateException: boom"));
            assertEquals(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
