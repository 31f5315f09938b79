/*
 * Drives the on-screen order timer in MainActivity, showing the signed count as mm:ss in
 * orderTimerTextView and counting up or down once a second. Ticks run on a java.util.Timer thread
 * and post the display update to the UI thread, where the zero crossing is also handled. At zero
 * the code shows or hides the client-not-out button depending on the wait_autostart preference. It
 * also calls timeSelectTimeout while setConfirmState(true) has not been given.
 */
package infinity.skat.client;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class OrderTimer {
    private boolean isConfirm;
    private TextView orderTimerLabel;
    private MainActivity ma;
    private int sec;
    private Timer timer;
    private boolean onplace;
    private boolean upper;

    public OrderTimer(MainActivity my_ma) {
        sec = 0;
        ma = my_ma;
        timer = new Timer();
        orderTimerLabel = (TextView)ma.findViewById(R.id.orderTimerTextView);

    }

    /**
     * up sets the direction for later ticks. The old Timer is replaced because a cancelled one
     * cannot be reused. Counting up from a negative value also crosses zero, so start(-3, true)
     * reaches 0 on the third tick.
     */
    public void start(int secs, boolean up) {
        upper = up;
        sec = secs;
        try {
            timer.cancel();
            timer.purge();
        } catch (Exception e) {
        }
        timer = new Timer();
        timer.schedule(new TimerTick(), 1000, 1000);
    }

    /**
     * Restarts ticking from the current sec, in the direction last given to start.
     */
    public void startDown() {
        try {
            timer.cancel();
            timer.purge();
        } catch (Exception e) {
        }
        timer = new Timer();
        timer.schedule(new TimerTick(), 1000, 1000);
    }
    public void setOnplace() {
        onplace = true;
    }

    public void resetOnplace() {
        onplace = false;
    }

    public void setConfirmState(boolean state) {
        isConfirm = state;
    }

    /**
     * Shows the value at once without restarting the timer. For example, secs = -75 gives an
     * absolute value of 75, m = 1 and s = 15, so the label reads "-01:15".
     */
    public void setSeconds(int secs) {
        stop();
        Log.d("skat", "Устанавливаем таймер заказа активити "+secs);
        sec = secs;
        onplace = false;
        String minus = "";
        int s = Math.abs(sec) % 60;
        int m = Math.abs(sec) / 60;
        if(sec >= 0) {
            minus = "";
        }
        else {
            minus = "-";
        }
        orderTimerLabel.setText(String.format("%s%02d:%02d", minus, m, s));
    }

    public void stop() {
        timer.cancel();
        timer.purge();
    }

    class TimerTick extends TimerTask {

        public void run() {
            if(upper) {
                sec++;
            }
            else {
                sec--;
            }
            // This tick's value, so the posted runnable does not read a later one.
            final int sec = OrderTimer.this.sec;
            ma.runOnUiThread(new Runnable() {
                public void run() {
                    int s = Math.abs(sec) % 60;
                    int m = Math.abs(sec) / 60;
                    String minus = "";
                    if(sec >= 0) {
                        minus="";
                    }
                    else {
                        minus = "-";
                    }

                    // onplace and isConfirm are read here on the UI thread when the runnable
                    // executes, so it sees their values at that moment, not at the tick.
                    if (sec == 0 && onplace) {
                        if(ma.preferences.getString("wait_autostart","0").equals("1")) {
                            Log.d("skat", "Сработал автоматический таймер платного ожидания");
                            Button nob = (Button)ma.findViewById(R.id.clientNotOutButton);
                            nob.setVisibility(View.GONE);
                        }
                        else {
                            Button nob = (Button)ma.findViewById(R.id.clientNotOutButton);
                            nob.setVisibility(View.VISIBLE);
                        }
                    }

                    if (sec == 0 && !isConfirm) {
                        Log.d("skat", "Таймаут установки времени");
                        ma.timeSelectTimeout();
                    }
                    orderTimerLabel.setText(String.format("%s%02d:%02d", minus, m, s));
                }
            });
        }

    }
    public void syncWithService() {

    }
}
