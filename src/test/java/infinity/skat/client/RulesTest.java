/*
 * Unit-level checks of the terminal's rules: parsing rate lines, building the spoken-sum sound
 * sequence, point-in-polygon tests against rate regions, main/reserve server rotation with numeric
 * settings, checksum handling on the wire, and keeping undelivered completions and the current
 * order across a service restart. Most tests build their objects directly and call them. The
 * protocol test instead goes through the inherited screen helpers and the test server. The restart
 * test writes state with one SkatService and reads it back with a second one.
 */
package infinity.skat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import infinity.skat.stubs.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends AppTest {

    /** Rate lines: fourteen required fields, optional groups read whole, defaults kept. */
    @Test
    public void rateLines() {
        // The short line has exactly the fourteen required fields. isPrivate and autoStand follow
        // the tenth and eleventh fields (1 and 0), and aroundto follows the fourteenth (5).
        // freeWaitTime and region are asserted at 10 and 0 although no optional field is given.
        Rate shortRate = new Rate();
        shortRate.loadFromString("7|Ночь|25.5|10|4|60|150|5|30|1|0|1|0|5");
        assertEquals(25.5, shortRate.kmPrice, 0);
        assertTrue(shortRate.isPrivate);
        assertFalse(shortRate.autoStand);
        assertEquals(5, shortRate.aroundto);
        assertEquals(10, shortRate.freeWaitTime);
        assertEquals(0, shortRate.region);
        // All 23 fields are present. The asserted values sit at the sixteenth field (startFromTime
        // 3), the eighteenth (waitPrice 4.5), the twentieth (km2Start 5), the twenty-second
        // (rgnrate 2) and the twenty-third (0, so inregion is false).
        Rate full = new Rate();
        full.loadFromString("1|Город|20|0|5|50|100|5|10|0|1|1|1|10|2|3|7|4.5|15|5|9|2|0");
        assertEquals(3, full.startFromTime);
        assertEquals(4.5, full.waitPrice, 0);
        assertEquals(5, full.km2Start);
        assertEquals(2, full.rgnrate);
        assertFalse(full.inregion);
        // A five-field line must fail with ArrayIndexOutOfBoundsException rather than leave a
        // partly loaded rate behind.
        try {
            new Rate().loadFromString("1|Город|20|0|5");
            // Reached only if loadFromString returned normally, so a silent partial load fails the
            // test; the catch accepts only the expected exception type.
            throw new AssertionError("a short line must not load");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    /** Spoken sums: units, teens, tens, hundreds, thousands and the ruble word. */
    @Test
    public void spokenNumbers() {
        // Each expected list is the sound ids in play order: the thousands group with its own word
        // (tysacha, tysachi, tysach), then hundreds, tens and units, then a ruble word chosen by
        // the last digits. For example, 113 gives d100, d13, rubley with 13 as one sound, and
        // 21000 gives d20, one, tysacha, where the thousands word follows the final 1 of 21. Zero
        // yields null, not an empty list.
        SoundPlayer player = new SoundPlayer(Phone.app());
        assertNull(player.numberSeq(0));
        assertEquals(Arrays.asList(R.raw.d1, R.raw.rubl), player.numberSeq(1));
        assertEquals(Arrays.asList(R.raw.d100, R.raw.d13, R.raw.rubley), player.numberSeq(113));
        assertEquals(Arrays.asList(R.raw.d20, R.raw.rubley), player.numberSeq(20));
        assertEquals(Arrays.asList(R.raw.one, R.raw.tysacha, R.raw.d200, R.raw.d30, R.raw.d4, R.raw.rublya),
                player.numberSeq(1234));
        assertEquals(Arrays.asList(R.raw.two, R.raw.tysachi, R.raw.d10, R.raw.rubley), player.numberSeq(2010));
        assertEquals(Arrays.asList(R.raw.d15, R.raw.tysach, R.raw.d500, R.raw.rubley), player.numberSeq(15500));
        assertEquals(Arrays.asList(R.raw.d20, R.raw.one, R.raw.tysacha, R.raw.rubley), player.numberSeq(21000));
        assertEquals(Arrays.asList(R.raw.d30, R.raw.tysach, R.raw.d2, R.raw.rublya), player.numberSeq(30002));
        // The list starts with a clip that is not part of the number, and playback must run past
        // it and past the null entry.
        List<Integer> spoken = new ArrayList<Integer>(Arrays.asList(R.raw.price));
        spoken.addAll(player.numberSeq(125000)); // no sound for 120 thousand: a null entry
        player.playList(spoken);
        // One Phone.later(150) per list entry, so the waiting grows with the list length, null
        // entry included.
        for (int i = 0; i < spoken.size(); i++) Phone.later(150);
        player.playSingle(R.raw.sms);
        // The null entry must not have thrown during playback; after playSingle the test only
        // checks that mp is set.
        assertNotNull("the list played to its end", player.mp);
    }

    /**
     * Only latitude and longitude are set. The region files list each vertex longitude first
     * (37,55), while at() takes latitude first.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** Rate regions: inside and outside a polygon, regions without a polygon, "none". */
    @Test
    public void rateRegionPolygons() throws Exception {
        // Region 5 is the square between longitude 37–38 and latitude 55–56. Region 6 says None,
        // and region 7 has a single vertex. The asserts show that None accepts any point, while
        // the one-vertex region rejects even its own vertex.
        writeFile("rateregions", "5|37,55-38,55-38,56-37,56\n6|None\n7|37,55\n");
        RegionMonitor monitor = new RegionMonitor(Phone.app());
        assertTrue(monitor.loadRegions());
        assertFalse(monitor.isActive());
        monitor.setRegion("5");
        assertTrue(monitor.coordInRegions(at(55.5, 37.5)));
        assertFalse(monitor.coordInRegions(at(56.5, 37.5)));
        assertFalse(monitor.coordInRegions(at(55.5, 38.5)));
        monitor.setRegion("6");
        assertTrue(monitor.coordInRegions(at(10, 10)));
        monitor.setRegion("7");
        assertFalse(monitor.coordInRegions(at(55, 37)));
        // With the file holding only none, loadRegions still succeeds, and an id with no polygon
        // of its own (5) accepts any point.
        writeFile("rateregions", "none");
        RegionMonitor none = new RegionMonitor(Phone.app());
        assertTrue(none.loadRegions());
        none.setRegion("5");
        assertTrue(none.coordInRegions(at(10, 10)));
    }

    /** Main and reserve server: two attempts each, reset after a login; numeric settings. */
    @Test
    public void connectionConfiguration() {
        // Bad values are stored on purpose. The unparsable mainPort gives 1050, ping_timeout "abc"
        // falls back to the default passed in, and the empty reserve leaves only the main server.
        Phone.prefs().edit().putString("mainServer", "main").putString("reservServer", "")
                .putString("mainPort", "x").putString("ping_timeout", "abc").putString("ping_interval", "7").commit();
        ConnectionConfiguration config = new ConnectionConfiguration(Phone.prefs());
        assertEquals("main", config.getHost());
        assertEquals(1050, (int) config.getPort());
        Phone.prefs().edit().putString("reservServer", " reserve ").putString("reservPort", "2000")
                .putString("mainPort", "1000").commit();
        // getHost counts attempts: the calls after construction and after refreshConfig use main's
        // two, so the next call moves to the trimmed reserve. getPort only follows the host last
        // returned (1000, then 2000) and is not counted as an attempt.
        config.refreshConfig(Phone.prefs());
        assertEquals("main", config.getHost());
        assertEquals(1000, (int) config.getPort());
        assertEquals("reserve", config.getHost());
        assertEquals(2000, (int) config.getPort());
        // resetCounter keeps the current server (reserve) but gives it two fresh attempts before
        // the rotation returns to main.
        config.resetCounter();
        assertEquals("reserve", config.getHost());
        assertEquals("reserve", config.getHost());
        assertEquals("main", config.getHost());
        // "abc" yields the default 45, "7" is parsed, and the unset gps_interval gives its default
        // 30.
        assertEquals(45, (int) config.getIntParametr("ping_timeout", 45));
        assertEquals(7, (int) config.getIntParametr("ping_interval", 25));
        assertEquals(30, (int) config.getIntParametr("gps_interval", 30));
    }

    /** Wire protocol: checksums both ways, a bad checksum dropped, commands without parameters. */
    @Test
    public void protocolChecksumsAndParsing() throws Exception {
        start();
        // Sent raw with the checksum 00. The balance still reads 0 afterwards, so the line was
        // dropped.
        server.sendRaw("$BLNC;999*00");
        // The text contains №, a multi-byte UTF-8 character, so both sides must take the checksum
        // over the same bytes to agree.
        receive("$SMS;0;Заказ №5 отменен");
        assertEquals("(0) Заказ №5 отменен", text(R.id.smsTextView));
        assertEquals("0", text(R.id.balanceStatus));
        // A correctly signed balance does update, so the earlier 999 was refused for its checksum
        // and not for its content.
        receive("$BLNC;12");
        assertEquals("12", text(R.id.balanceStatus));
        // $UNBAN has no parameters and no ';', and it must still be parsed.
        receive("$UNBAN");
        assertEquals("Вы разблокированы", text(R.id.messageTextView));
        ((android.widget.EditText) activity.findViewById(R.id.msgBodyEdit)).setText("Клиент №2 не вышел");
        tap(R.id.toDispButton);
        tap(R.id.msgSendButton);
        // The reply also contains №; the test server drops lines whose checksum does not match, so
        // expect would not see a badly signed reply.
        expect("$SMS;0;Клиент №2 не вышел");
    }

    /** Undelivered completions and the current order are kept across a restart of the service. */
    @Test
    public void orderStateKeptAcrossRestart() throws Exception {
        // addOrder with an existing id (1) replaces its entry, delOrder removes 2, and deleting
        // the unknown 9 changes nothing. The file ends up with only order 1's last values, one
        // ';'-separated line.
        SkatService first = Robolectric.buildService(SkatService.class).create().get();
        OrderCompleter completer = new OrderCompleter(first);
        completer.addOrder("1", 100, 2000, 30);
        completer.addOrder("2", 200, 3000, 60);
        completer.addOrder("1", 150, 2100, 40);
        completer.delOrder("2");
        completer.delOrder("9");
        assertEquals("1;150;2100;40\n", readFile("completeorders"));
        // Every saved field is set by hand after reset so it has a known value; the empty
        // destination street and house are saved too.
        OrderController order = first.order_controller;
        order.reset();
        order.oid = "101";
        order.src_street = "Мира";
        order.src_house = "3";
        order.dst_street = "";
        order.dst_house = "";
        order.status = 3;
        order.currentPage = 11;
        order.srcLat = 55.7;
        order.srcLon = 37.6;
        order.dstLat = 55.8;
        order.dstLon = 37.5;
        // The timer is stopped after saveState, yet the second service reports timer_active true
        // and sec 300. So the saved values are restored, not the live timer.
        order.startTimer(300);
        order.saveState();
        order.stopTimer();
        first.onDestroy();

        // Creating a fresh service restores the order, and the order's page is also copied onto
        // the service's own currentPage.
        SkatService second = Robolectric.buildService(SkatService.class).create().get();
        assertEquals("101", second.order_controller.oid);
        assertEquals(3, (int) second.order_controller.status);
        assertEquals(11, (int) second.order_controller.currentPage);
        assertEquals(300, (int) second.order_controller.sec);
        assertTrue(second.order_controller.timer_active);
        assertEquals(37.5, second.order_controller.dstLon, 0);
        assertEquals(11, second.currentPage);
        second.onDestroy();
    }
}
