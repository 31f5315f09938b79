/*
 * Follows orders through the terminal. An "$ORD" push is acknowledged with "$RCV", shown on page
 * 11, confirmed with a chosen arrival time, and enriched by "$ORDDETAILS". It then moves through
 * on-place, waiting and start via "$ORDST" status codes. The tests also check that an active order
 * is kept across a restart of service and screen, and that "$ORDSTATUS" either makes the terminal
 * resend its last step or take a newer server status. The reserve-order flow through the menu is
 * covered as well.
 */
package infinity.skat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import infinity.skat.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrderJobsTest extends AppTest {
    /**
     * Order 101 with rate "_350", address, client and comment; DETAILS repeats the id and rate and
     * splits source and destination into street and house.
     */
    private static final String ORDER = "$ORD;101;1;_350;ул. Ленина, 5;Иван;Подъезд 2";
    private static final String DETAILS = "$ORDDETAILS;101;_350;Ленина;5;Мира;3;Иван;Подъезд 2;55.75;37.61;55.70;37.50";

    /** An order is shown, confirmed with a time, detailed, reached, waited for and started. */
    @Test
    public void orderFromConfirmToStart() throws Exception {
        start();
        receive(ORDER);
        expect("$RCV;101");
        // Page 11 is the active order screen.
        assertEquals(11, page());
        assertEquals("Иван", text(R.id.clientTextView));
        assertEquals("ул. Ленина, 5", text(R.id.srcTextView));
        assertEquals("Стоимость: 350 руб.", text(R.id.orderPriceTextView));
        assertTrue(visible(R.id.timeChoiseLayout));
        // Time button 2 stands for 10 minutes: the confirm carries 10 and the timer starts at
        // "10:00". Button 3 gives 15 in the other tests.
        tap(R.id.timeButton2);
        expect("$CFRM;101;10");
        assertEquals("10:00", text(R.id.orderTimerTextView));
        assertTrue(visible(R.id.orderActionLayout));
        receive(DETAILS);
        // After the details arrive, the source is street and house joined by ", ", and the comment
        // shows the destination above the original comment.
        assertEquals("Ленина, 5", text(R.id.srcTextView));
        assertEquals("Мира, 3\nПодъезд 2", text(R.id.commentTextView));
        tap(R.id.startSrcNavButton);
        // The navigation button starts an activity whose data is the store page checked here.
        Intent nav = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=ru.yandex.yandexnavi", nav.getDataString());
        tap(R.id.onplaceButton);
        expect("$ONPLACE;101");
        // After the server's status 11, the client-not-out button sends status 7 and the start
        // button sends 4, ending on page 2.
        receive("$ORDST;101;11");
        tap(R.id.clientNotOutButton);
        expect("$ORDST;101;7");
        tap(R.id.startOrderButton);
        expect("$ORDST;101;4");
        assertEquals(2, page());
    }

    /** The order survives a restart of service and screen and is synced back. */
    @Test
    public void orderSurvivesRestart() throws Exception {
        start();
        receive(ORDER);
        tap(R.id.timeButton3);
        // Stop, drain and start: the order saved before its details came back, with its 15-minute
        // timer, and the terminal asks for its status.
        stop();
        server.drain();
        start();
        expect("$GETORDSTATUS;101");
        assertEquals("15:00", text(R.id.orderTimerTextView)); // saved before the details came
        receive(DETAILS);
        stop();
        server.drain();
        start();
        expect("$GETORDSTATUS;101");
        // After a second restart the details are kept as well.
        assertEquals(11, page());
        assertEquals("Иван", text(R.id.clientTextView));
        assertEquals("Ленина, 5", text(R.id.srcTextView));
    }

    /** The driver rejects an order; the server cancels one. */
    @Test
    public void rejectAndCancel() throws Exception {
        start();
        receive(ORDER);
        tap(R.id.rejectOrderButton);
        // Rejecting sends "$RJCT" and returns to page 1.
        expect("$RJCT;101");
        assertEquals(1, page());
        // An order whose rate lacks "_" still opens page 11, and status 95 from the server cancels
        // it with a message.
        receive("$ORD;102;1;1;Мира 3;Петр;");
        assertEquals(11, page());
        receive("$ORDST;102;95");
        assertEquals("Заказ отменен", text(R.id.messageTextView));
        assertEquals(1, page());
    }

    /** ORDSTATUS after a lost connection: what was sent is sent again, a newer status is taken. */
    @Test
    public void orderStatusResendRules() throws Exception {
        start();
        receive(ORDER);
        tap(R.id.timeButton3);
        expect("$CFRM;101;15");
        // A status reported by the server that is behind the last step sent makes the terminal
        // send that step again, first the confirm and then on-place.
        receive("$ORDSTATUS;101;5");
        expect("$CFRM;101;15");
        tap(R.id.onplaceButton);
        expect("$ONPLACE;101");
        receive("$ORDSTATUS;101;10");
        expect("$ONPLACE;101");
        tap(R.id.startOrderButton);
        receive("$ORDSTATUS;101;10");
        // Start is sent once on the tap and again after the repeated status, so two "$ORDST;101;4"
        // are awaited.
        assertEquals("$ORDST;101;4", server.waitFor("$ORDST;101;4", 3000));
        assertNotNull(server.waitFor("$ORDST;101;4", 3000));
        receive("$ORD;103;1;1;Мира 3;Петр;");
        // Status 11 for order 103 is newer and is taken, so client-not-out sends 7. After status
        // 95, a reject sends nothing within 500 ms.
        receive("$ORDSTATUS;103;11");
        tap(R.id.clientNotOutButton);
        expect("$ORDST;103;7");
        receive("$ORDSTATUS;103;95");
        tap(R.id.rejectOrderButton);
        assertEquals(null, server.waitFor("$RJCT", 500));
    }

    /** List, take, assignment, confirm, on place and start of a reserve order; counter. */
    @Test
    public void reserveOrders() throws Exception {
        start();
        // Menu position 2 opens reserve orders on page 3 and requests the list.
        tapItem(R.id.menuGrid, 2);
        assertEquals(3, page());
        expect("$GETRESORDS");
        receive("$RO;5;12:30;1;_400;Ленина 1;Мира 2;Иван;К вокзалу");
        AdapterView<?> list = activity.findViewById(R.id.reservView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ленина 1", ((TextView) row.findViewById(R.id.reserv_src)).getText().toString());
        assertEquals("Стоимость: 400 руб.", ((TextView) row.findViewById(R.id.reserv_price)).getText().toString());
        // Back returns to the menu; reopening the page requests the list again, and the repeated
        // "$RO" must not add a second row.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        tapItem(R.id.menuGrid, 2);
        expect("$GETRESORDS");
        receive("$RO;5;12:30;1;_400;Ленина 1;Мира 2;Иван;К вокзалу");
        assertEquals(1, list.getAdapter().getCount()); // listed again when the page is opened again
        tapItem(R.id.reservView, 0);
        // The positive button of the confirm dialog takes the order with "$RESORD;5".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        expect("$RESORD;5");
        // The server's "$RESORD" with the full order assigns it, and menu position 2 then opens
        // page 12 showing its client.
        receive("$RESORD;5;12:30;1;_400;Ленина 1;Петр;К вокзалу");
        assertEquals("За Вами закреплен предварительный заказ на 12:30", text(R.id.messageTextView));
        tapItem(R.id.menuGrid, 2);
        assertEquals(12, page());
        assertEquals("Петр", text(R.id.resClientTextView));
        tap(R.id.resConfirmButton);
        // Confirming sends "$CFRMRESORD;5;1"; on-place then switches to the ordinary order screen,
        // page 11, where start sends status 4.
        expect("$CFRMRESORD;5;1");
        tapItem(R.id.menuGrid, 2);
        tap(R.id.resOnplaceButton);
        expect("$ONPLACE;5");
        assertEquals(11, page());
        assertEquals("Петр", text(R.id.clientTextView));
        tap(R.id.startOrderButton);
        expect("$ORDST;5;4");
        // "$RESORDS;3" sets the reserve-order counter in the top panel.
        receive("$RESORDS;3");
        assertEquals("3", text(R.id.resOrdersStatus));
    }
}
