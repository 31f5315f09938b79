/*
 * Checks that data commands from the server are saved to the app's files and shown on screen:
 * stands, rates and rate regions, message templates, arrival-time buttons and settings. It then
 * covers the stand grid's counters and backgrounds, the per-stand dialog, free orders, cars,
 * balance, bans, errors and the alert button. Dialog items are picked by index: 0 registers, 1
 * lists free orders, 2 lists cars and 3 unregisters.
 */
package infinity.skat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import infinity.skat.stubs.Phone;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DataJobsTest extends AppTest {

    /**
     * Passing a null convertView makes getView inflate a new cell on every call, so the cell
     * reflects the adapter's current state regardless of what is on screen.
     */
    private View cell(int pos) {
        AdapterView<?> grid = activity.findViewById(R.id.regionsView);
        return grid.getAdapter().getView(pos, null, grid);
    }

    private String counters(int pos) {
        return ((TextView) cell(pos).findViewById(R.id.counters)).getText().toString();
    }

    private String background(int pos) {
        // The resource id the background drawable was built from, turned into its entry name, such
        // as "regionborderf".
        int res = shadowOf(cell(pos).getBackground()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(res);
    }

    private String item(int listId, int pos) {
        AdapterView<?> list = activity.findViewById(listId);
        // Compares the String.valueOf of getItem, so the item's toString is what gets checked.
        return String.valueOf(list.getAdapter().getItem(pos));
    }

    /** Stands, rates, rate regions, templates, arrival times and settings are saved and shown. */
    @Test
    public void serverDataIsSavedAndShown() throws Exception {
        start();
        receive("$RGNSLST;1,Центр;Вокзал");
        assertEquals("1,Центр\n2,Вокзал\n", readFile("regions"));
        assertEquals("Вокзал", ((TextView) cell(1).findViewById(R.id.region_name)).getText().toString());
        receive("$RTS;20261201;1|Город|20|0|5|50|100|5|10|0|1|1|1|10");
        // The first field of the command is saved on its own line, followed by one line per rate.
        assertEquals("20261201\n1|Город|20|0|5|50|100|5|10|0|1|1|1|10\n", readFile("rates"));
        assertEquals("Тарифы обновлены", text(R.id.messageTextView));
        tap(R.id.rateChoiseButton);
        // The choice dialog lists rate names only, and a second "$RTS" replaces the list with two
        // names.
        assertEquals(Arrays.asList("Город"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        receive("$RTS;20261202;1|Город|20|0|5|50|100|5|10|0|1|1|1|10;2|Межгород|30|0|5|50|100|5|10|0|1|1|1|10");
        tap(R.id.rateChoiseButton);
        assertEquals(Arrays.asList("Город", "Межгород"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        receive("$RATEREGIONS;5|30,50-31,50-31,51");
        // One rate region per line: the id 5, then its points joined by "-".
        assertEquals("5|30,50-31,50-31,51\n", readFile("rateregions"));
        receive("$SMSTMPLTS;Еду;Буду через 5 минут");
        // Templates keep command order, so index 1 is the second one.
        assertEquals("Буду через 5 минут", item(R.id.messageTemplatesView, 1));
        receive("$ORDERTIMES;3,6,9,12,15,20");
        // The six values fill the six time buttons in order, from 3 to 20.
        assertEquals("3", text(R.id.timeButton1));
        assertEquals("20", text(R.id.timeButton6));
        receive("$SETTINGS;ping_timeout=60;gps_interval=45");
        // Each "key=value" pair is stored as a string preference under that key.
        assertEquals("60", Phone.prefs().getString("ping_timeout", ""));
        assertEquals("45", Phone.prefs().getString("gps_interval", ""));
    }

    /** The advanced page's buttons ask for the data again. */
    @Test
    public void advancedPageButtonsAskAgain() throws Exception {
        start();
        // Drained so the expects only match what the three taps send; together the taps produce
        // four requests.
        server.drain();
        tap(R.id.rateUpdateButton);
        tap(R.id.regionsUpdateButton);
        tap(R.id.messagesUpdateButton);
        expect("$GETRTS");
        expect("$GETORDERTIMES");
        expect("$GETRGNS");
        expect("$GETSMSTMPLTS");
    }

    /** Cars and free orders per stand, register, position, unregister. */
    @Test
    public void standsShowCountsRegistrationAndPosition() throws Exception {
        start();
        receive("$RGNSLST;1,Центр;2,Вокзал");
        // Sets stand 2, which is cell 1, to 3 cars and 0 free orders, giving the plain border.
        receive("$RGN;2;3;0");
        assertEquals("3 / 0", counters(1));
        assertEquals("regionborder", background(1));
        // Only free orders change, and the border switches to the free-order variant.
        receive("$F;2;1");
        assertEquals("3 / 1", counters(1));
        assertEquals("regionborderf", background(1));
        tapItem(R.id.regionsView, 1);
        // Item 0 of the stand dialog registers on the tapped stand.
        chooseInDialog(0);
        expect("$REG;2");
        // Position 4 on stand 2 is appended as " (4)", and the registered border takes precedence
        // over the free-order one.
        receive("$POS;2;4");
        assertEquals("3 / 1 (4)", counters(1));
        assertEquals("regionborderr", background(1));
        // Unregistering removes the position suffix.
        receive("$UNREG");
        assertEquals("3 / 1", counters(1));
        tapItem(R.id.regionsView, 0);
        // Item 3 unregisters, even when the dialog was opened from a different stand.
        chooseInDialog(3);
        expect("$UNREG");
    }

    /** Free orders of a stand, and taking one. */
    @Test
    public void freeOrdersOfAStand() throws Exception {
        start();
        receive("$RGNSLST;1,Центр");
        tapItem(R.id.regionsView, 0);
        chooseInDialog(1);
        // Page 7 is the free-order list.
        assertEquals(7, page());
        expect("$FORDS;1");
        receive("$FO;55;1;Ленина 5;Мира 3");
        // Receiving the same "$FO" twice still leaves a single row.
        receive("$FO;55;1;Ленина 5;Мира 3");
        AdapterView<?> list = activity.findViewById(R.id.freeOrderListView);
        assertEquals(1, list.getAdapter().getCount());
        // The row text is source and destination on two lines.
        assertEquals("Ленина 5\nМира 3", item(R.id.freeOrderListView, 0));
        tapItem(R.id.freeOrderListView, 0);
        // Tapping the row requests order 55.
        expect("$FORD;55");
    }

    /** Cars of a stand. */
    @Test
    public void carsOfAStand() throws Exception {
        start();
        receive("$RGNSLST;1,Центр");
        tapItem(R.id.regionsView, 0);
        chooseInDialog(2);
        // Page 8 is the car list; the cars after the stand id fill it in order.
        assertEquals(8, page());
        expect("$CARLS;1");
        receive("$CARS;1;А123;В456");
        assertEquals("В456", item(R.id.carsListView, 1));
    }

    /** Balance, ban and unban, server errors and the alert button. */
    @Test
    public void topPanelBalanceBanErrorsAndAlert() throws Exception {
        start();
        receive("$BLNC;150.50");
        assertEquals("150.50", text(R.id.balanceStatus));
        receive("$BAN;60");
        assertEquals("Вы заблокированы на 60 секунд", text(R.id.messageTextView));
        receive("$UNBAN");
        assertEquals("Вы разблокированы", text(R.id.messageTextView));
        tap(R.id.simpleMessageCloseButton);
        receive("$ERR;badcommand;x");
        // An error with code "badcommand" does not show the message panel, unlike "noorder" below,
        // whose text is shown.
        assertFalse(visible(R.id.simpleMessageLayout));
        receive("$ERR;noorder;Заказ уже взят");
        assertEquals("Заказ уже взят", text(R.id.messageTextView));
        assertTrue(visible(R.id.simpleMessageLayout));
        // Tapping the network indicator reveals the alert button.
        tap(R.id.netIndicator);
        assertTrue(visible(R.id.alertButton));
        tap(R.id.alertButton);
        // The alert sends "$ALERT;0;0" and hides the button again.
        expect("$ALERT;0;0");
        assertFalse(visible(R.id.alertButton));
    }
}
