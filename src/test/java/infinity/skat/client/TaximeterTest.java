/*
 * Tests the taximeter both through the running screen and on its own. The screen tests cover self
 * orders with GPS-driven distance and the completion files, trip state across service restarts,
 * sound use after a silent stop and switching rates on leaving a region. Screen tests feed
 * positions through the location manager shadow and exchange commands with the test server. The
 * price tests kill the taximeter's timers and run UpdateTimeTask by hand, each run counting one
 * second, so the sums depend only on the ticks given.
 */
package infinity.skat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import infinity.skat.stubs.Phone;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class TaximeterTest extends AppTest {
    // id|name|km|markup|minute|seat|min price|stand limit|stop pause|private|auto stand|round|show min|round to
    private static final String CITY = "1|Город|20|0|5|50|100|0|0|0|1|1|1|10";

    /**
     * Each position gets speed 10 and the current time; drive varies only the latitude, with
     * longitude fixed at 37.6.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Along one meridian, 0.001 degree is about 111 m. So 55.700 to 55.727 is about 3000 m, and
     * 55.700 to 55.709 about 1000 m, which the distance text is expected to begin with.
     */
    private void drive(double... lats) throws Exception {
        for (double lat : lats) {
            shadowOf(Phone.locationManager()).simulateLocation(fix(lat, 37.6));
            Phone.idle();
        }
    }

    /** Self order from the menu, rate choice, distance from GPS, stop, completion kept. */
    @Test
    public void selfOrderFromMenuToCompletion() throws Exception {
        start();
        // The rate list arrives before the self order, so CITY is item 0 in the rate dialog.
        receive("$RTS;1;" + CITY);
        tapItem(R.id.menuGrid, 1);
        assertEquals(2, page());
        // The terminal asks for a self-order id with $DORD; the reply 777 is the id later used in
        // $CHRATE and $CMPLT.
        expect("$DORD");
        receive("$DORD;777");
        tap(R.id.rateChoiseButton);
        chooseInDialog(0);
        expect("$CHRATE;777;1");
        drive(55.700, 55.727);
        Phone.settle(1500);
        assertTrue(text(R.id.distanceTextView).startsWith("30"));
        tap(R.id.taxometrStopButton);
        // Seat 50 plus 3 km at 20 gives 110, above the minimum 100 and already a multiple of 10.
        assertEquals("110", text(R.id.priceLabel));
        assertTrue(visible(R.id.taxometrCloseButton));
        // The completion's parameters (after the seven characters "$CMPLT;") are kept in
        // completeorders until $CMPLTOK empties the file.
        String complete = expect("$CMPLT;777;110;");
        assertTrue(readFile("completeorders").startsWith(complete.substring(7)));
        receive("$CMPLTOK;777");
        assertEquals("", readFile("completeorders"));
    }

    /** Self orders of two service lifetimes stand together in the journal. */
    @Test
    public void selfOrdersOfTwoLifetimesAreKept() throws Exception {
        start();
        tapItem(R.id.menuGrid, 1);
        tap(R.id.taxometrStopButton);
        // Each stop of a self order appends a line; the last field varies, so it is masked to 0
        // before comparing.
        assertEquals("0;0;0\n", readFile("directorders").replaceAll(";\\d+\n", ";0\n"));
        stop();
        start();
        tapItem(R.id.menuGrid, 1);
        tap(R.id.taxometrStopButton);
        // The second lifetime's stop adds a line instead of overwriting the first.
        assertEquals(2, readFile("directorders").split("\n").length);
    }

    /** Starts the order's trip, drives, lets the state be saved and restarts service and screen. */
    private void restartDuringTrip(String order, double... lats) throws Exception {
        writeFile("rates", "1\n" + CITY + "\n");
        // A save interval of 1 lets settle(1500) capture the state before stop().
        Phone.prefs().edit().putString("taxometrsave_interval", "1").commit();
        start();
        receive(order);
        tap(R.id.startOrderButton);
        expect("$ORDST;101;4");
        drive(lats);
        Phone.settle(1500);
        stop();
        start();
    }

    /** A trip's taximeter state is kept across a restart of the service. */
    @Test
    public void tripStateSurvivesRestart() throws Exception {
        restartDuringTrip("$ORD;101;1;1;Мира 3;Петр;", 55.700, 55.709);
        // After the restart the terminal sends rate 1 for order 101 again and returns to page 2
        // with the roughly 1000 m already driven.
        expect("$CHRATE;101;1");
        Phone.settle(1200);
        assertEquals(2, page());
        assertTrue(text(R.id.distanceTextView), text(R.id.distanceTextView).startsWith("10"));
    }

    /** A trip at a fixed sum keeps it across a restart. */
    @Test
    public void fixedSumTripSurvivesRestart() throws Exception {
        // The "_350" field puts the order at a fixed sum, which the final price keeps after the
        // restart.
        restartDuringTrip("$ORD;101;1;_350;Мира 3;Петр;");
        tap(R.id.taxometrStopButton);
        assertEquals("350", text(R.id.priceLabel));
    }

    /** A stop with nothing to say leaves the sounds free for the next order. */
    @Test
    public void silentStopLeavesSoundsOn() throws Exception {
        Phone.prefs().edit().putString("play_hello", "0").putString("play_price", "0").putString("play_thank", "0").commit();
        start();
        tapItem(R.id.menuGrid, 1);
        tap(R.id.taxometrStopButton);
        // The provider is installed after the silent stop, so it counts only players created
        // afterwards; one player means the order's sound still plays.
        AtomicInteger players = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            players.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        receive("$ORD;101;1;1;Мира 3;Петр;");
        assertEquals(1, players.get()); // the order's sound
    }

    /** Leaving the rate's region switches to its region rate and tells the server. */
    @Test
    public void leavingRateRegionSwitchesRate() throws Exception {
        // Rate 1's last two fields give rgnrate 2 and inregion 1. Driving from latitude 55.5
        // (inside region 5) to 54.9 (outside it) switches to rate 2.
        writeFile("rates", "1\n1|Город|20|0|5|50|100|0|0|0|1|1|1|10|0|0|10|0|0|0|5|2|1\n"
                + "2|Межгород|30|0|5|50|100|0|0|1|1|1|1|10\n");
        writeFile("rateregions", "5|37,55-38,55-38,56-37,56\n");
        start();
        receive("$ORD;101;1;1;Мира 3;Петр;");
        tap(R.id.startOrderButton);
        drive(55.5, 54.9);
        expect("$CHRATE;101;2");
        Phone.idle();
        assertEquals("Межгород", text(R.id.rateNameTextView));
    }

    private Taxometr taxometr(String rates) throws Exception {
        writeFile("rates", "1\n" + rates + "\n");
        // The Taxometr gets a freshly created service; loadRates must succeed, or the price tests
        // would run with no rate.
        Taxometr t = new Taxometr(Robolectric.buildService(SkatService.class).create().get());
        assertTrue(t.loadRates());
        return t;
    }

    private static void ticks(Taxometr t, int n) {
        // UpdateTimeTask is an inner class, so each task is created on t; 180 runs make three
        // minutes.
        for (int i = 0; i < n; i++) t.new UpdateTimeTask().run();
    }

    /** Final price: minimum, rounding, fixed sum, discounts and paid waiting. */
    @Test
    public void finalPriceRules() throws Exception {
        Taxometr t = taxometr(CITY);
        t.startTaxometr(false);
        // Killing the timers right after start leaves only the explicit ticks to advance time.
        t.killTimers();
        ticks(t, 1);
        assertEquals(100, t.stopTaxometr()); // 50 seat, raised to the minimum
        t.resetTaxometr();
        // With round-to 10, 344 becomes 340.
        t.setFixRate(344);
        assertEquals(340, t.stopTaxometr()); // fixed sum below the minimum, rounded
        t.setFixRate(400);
        // 10% of 400 is 40, giving 360; a flat 50 gives 350.
        t.setDiscount("10%");
        assertEquals(360, t.stopTaxometr());
        t.setDiscount("50");
        assertEquals(350, t.stopTaxometr());
        t.setDiscount("500");
        assertEquals(400, t.stopTaxometr()); // a flat discount past the sum is not applied
        t.setDiscount(null);

        // Minimum price 0 here, and the eighteenth field makes waitPrice 30.
        Taxometr w = taxometr("1|Город|20|0|5|50|0|0|0|0|1|1|1|10|0|0|2|30");
        w.startTaxometr(true);
        w.killTimers();
        ticks(w, 180); // three minutes of waiting, at 30 a minute
        // Calling start(false) ends the waiting, and the 90 earned for waiting is kept in the
        // fare.
        w.startTaxometr(false);
        w.killTimers();
        ticks(w, 1);
        assertEquals(140, w.stopTaxometr()); // 50 seat + 90 waiting
    }

    /** Counter.getPrice with free minutes and kilometres, second-kilometre price and markup. */
    @Test
    public void counterPrice() {
        Rate rate = new Rate();
        // The fourth field (10) is the 10% markup behind the factor 1.1 below.
        rate.loadFromString("1|Город|20|10|5|50|0|0|0|0|1|0|0|10|2|2|10|0|15|5");
        Counter counter = new Counter();
        counter.reset();
        // dist is in metres and standtime in seconds: 10 km and 10 minutes, of which 8 minutes are
        // paid.
        counter.dist = 10000;
        counter.standtime = 600;
        assertEquals(249, counter.getPrice(rate)); // 8 min * 5 + 1.1 * (3 km * 15 + 5 km * 20) + 50
        // 40 + 1.1 × 145 + 50 is 249.5 but is asserted as 249, so the fraction is dropped. Here 60
        // s falls within the free minutes.
        counter.dist = 3000;
        counter.standtime = 60;
        assertEquals(72, counter.getPrice(rate)); // free minutes, 1.1 * 1 km * 20 + 50
    }
}
