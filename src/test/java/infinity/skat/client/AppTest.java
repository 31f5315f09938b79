/*
 * Base class for the end-to-end tests. Before each test it creates a DispatchServer expecting
 * login "driver" with password "secret", prepares Phone, and points its settings at that server's
 * port. start launches the service and then MainActivity through Robolectric controllers and waits
 * for "$BLNC". Helpers send server commands, wait for commands the terminal sends, read views and
 * files, and tap. close stops both components and then the server after each test.
 */
package infinity.skat.client;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import infinity.skat.stubs.DispatchServer;
import infinity.skat.stubs.Phone;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the terminal as the start does: phone stand-in, service, activity, dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected DispatchServer server;
    protected ServiceController<SkatService> service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void prepare() throws Exception {
        // Port 0 is passed, and getPort is read right after, so the settings point at whatever
        // port the server holds.
        server = new DispatchServer(0, "driver", "secret");
        Phone.prepare();
        Phone.settings(server.getPort(), "driver", "secret");
    }

    /** Starts service and activity and waits for the login to complete. */
    protected void start() throws Exception {
        launch();
        // "$BLNC" is one of the requests asserted to follow login, so its arrival marks the login
        // round as done; 10 s allows for connecting.
        assertNotNull("login", server.waitFor("$BLNC", 10000));
        // An extra 200 ms before assertions, after the requests have arrived.
        Phone.settle(200);
    }

    /**
     * The service starts before the activity. launch does not wait for login, so tests of failing
     * or dialog-driven connects call it directly.
     */
    protected void launch() throws Exception {
        service = Phone.startService();
        controller = Phone.startActivity();
        activity = controller.get();
    }

    /** Stops activity and service as the system would. */
    protected void stop() {
        // Pause, stop and destroy in lifecycle order; the null checks let close run after a test
        // that already stopped or never launched.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.destroy();
        // Nulled so that a second stop, from close, does nothing.
        controller = null;
        service = null;
    }

    @After
    public void close() throws Exception {
        stop();
        server.close();
    }

    /** The server sends a command; the terminal gets time to handle it. */
    protected void receive(String command) throws Exception {
        server.send(command);
        // 400 ms of settling before the test looks at views or files.
        Phone.settle(400);
    }

    /**
     * Fails with the prefix as its message when nothing matching arrives within 5 s; otherwise
     * returns the full command for exact checks.
     */
    protected String expect(String prefix) throws Exception {
        String command = server.waitFor(prefix, 5000);
        assertNotNull(prefix, command);
        return command;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected int page() {
        // Index of the child the ViewFlipper shows; tests compare it with fixed page numbers, such
        // as 11 for an active order.
        return ((android.widget.ViewFlipper) activity.findViewById(R.id.ViewFlipper)).getDisplayedChild();
    }

    protected void tap(int id) {
        Phone.tap(activity, id);
    }

    protected void tapItem(int listId, int position) {
        android.widget.AdapterView<?> list = activity.findViewById(listId);
        // Passes the position as the row id too, then idles so the click's handlers run.
        list.performItemClick(null, position, position);
        Phone.idle();
    }

    protected void chooseInDialog(int item) {
        // Clicks an item in the most recent AlertDialog, so the step before must have opened that
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Phone.idle();
    }

    protected static void writeFile(String name, String content) throws Exception {
        // Writes into the app's private files, the same place loadFromFile reads "regions" from
        // through openFileInput.
        FileOutputStream out = Phone.app().openFileOutput(name, Context.MODE_PRIVATE);
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    protected static String readFile(String name) throws Exception {
        java.io.File file = new java.io.File(Phone.app().getFilesDir(), name);
        // Null when the file does not exist, so tests can tell a missing file from an empty one.
        return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }
}
