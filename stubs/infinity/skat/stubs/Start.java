/*
 * A JUnit test, run from main under the Robolectric runner, that pumps the main looper between
 * standard-input commands until input ends; the process exits with 0 only if the test passed.
 */
package infinity.skat.stubs;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;

import infinity.skat.client.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the terminal in its host (Robolectric with the phone stand-in) against the
 * dispatch-server stand-in on 127.0.0.1, logs in and prints the visible page. Then each line of
 * standard input "$..." is sent to the terminal by the server, "drop" makes the server close the
 * terminal's connection, "tap VIEW_ID_NAME" taps that view and "tap VIEW_ID_NAME POSITION" an item
 * of a list or grid; after each line it prints what the terminal sent and the visible page. While
 * it waits for input, the main looper keeps running and its clock follows real time.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private volatile boolean inputEnded = false;
    private long clock;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        DispatchServer server = new DispatchServer(0, "driver", "secret");
        Phone.prepare();
        Phone.settings(server.getPort(), "driver", "secret");
        Phone.startService();
        MainActivity activity = Phone.startActivity().get();
        String login = server.waitFor("$BLNC", 10000);
        Phone.settle(300);
        System.out.println(login == null ? "login did not complete" : "logged in");
        print(server, activity);
        BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> readInput(lines), "standard input");
        reader.setDaemon(true);
        reader.start();
        clock = System.currentTimeMillis();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            keepTime();
            if (line == null) {
                if (inputEnded && lines.isEmpty()) break;
                continue;
            }
            line = line.trim();
            System.out.println("> " + line);
            if (line.startsWith("$")) {
                server.send(line);
            } else if (line.equals("drop")) {
                server.dropConnection();
            } else if (line.startsWith("tap ")) {
                String[] words = line.split("\\s+");
                Resources res = activity.getResources();
                int id = res.getIdentifier(words[1], "id", activity.getPackageName());
                if (id == 0) {
                    System.out.println("no such view");
                    continue;
                }
                View view = activity.findViewById(id);
                if (words.length > 2 && view instanceof AdapterView) {
                    int pos = Integer.parseInt(words[2]);
                    ((AdapterView<?>) view).performItemClick(null, pos, pos);
                } else {
                    view.performClick();
                }
            }
            long end = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(20);
                keepTime();
            }
            print(server, activity);
        }
        server.close();
    }

    /** Reads standard input on its own thread, so the main looper runs while it waits. */
    private void readInput(BlockingQueue<String> lines) {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        try {
            while ((line = in.readLine()) != null) lines.add(line);
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        inputEnded = true;
    }

    /** Runs the main looper, its clock following real time as on a phone, so delayed work runs. */
    private void keepTime() {
        long now = System.currentTimeMillis();
        // Advances the looper by the wall time since the previous call, so delayed work fires
        // about when it would on a device.
        Phone.later(now - clock);
        clock = now;
    }

    private static void print(DispatchServer server, MainActivity activity) {
        String sent = server.drain();
        System.out.print(sent.isEmpty() ? "" : "terminal sent:\n" + sent);
        System.out.println(Phone.screen(activity));
    }
}
