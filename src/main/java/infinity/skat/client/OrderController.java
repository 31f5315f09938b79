/*
 * Holds the driver's current order and a per-second countdown, and mirrors both into the private
 * JSON file currentorder so an order survives a process restart. The constructor calls loadState,
 * which fills the public fields and restarts the countdown from the saved second if the saved
 * timer was running. The countdown runs on a java.util.Timer thread: TimerTick decrements sec,
 * handles the zero crossing and calls saveState on every second tick. Callers set fields directly
 * and call saveState themselves, and deleteState removes the file.
 */
package infinity.skat.client;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderController {

    private SkatService skat;

    public String oid;
    public String src;
    public String dst;
    public String comment;
    public String rate_id;
    public String name;
    public String region_id;

    public String src_street;
    public String dst_street;
    public String src_house;
    public String dst_house;
    public Double srcLon;
    public Double srcLat;
    public Double dstLon;
    public Double dstLat;

    public Integer status;
    public Integer currentPage;


    public boolean show_notout;
    public boolean show_reject;

    public Integer tvalue;
    /**
     * Remaining seconds. TimerTick never stops the timer, so the value keeps falling below zero
     * after the countdown passes 0.
     */
    public Integer sec = 0;
    public boolean timer_active = false;
    /**
     * Runs once a second on the Timer's own thread, not the UI thread. At exactly zero with
     * onplace set, a wait_autostart preference of "1" makes the service call clientNotOut;
     * otherwise show_notout is raised and saved.
     */
    class TimerTick extends TimerTask {

        public void run() {
            sec--;
            if (sec == 0 && onplace) {
                if(skat.preferences.getString("wait_autostart","0").equals("1")) {
                    Log.d("skat","Сработал автоматический таймер платного ожидания");
                    skat.clientNotOut();
                }
                else {
                    show_notout = true;
                    saveState();
                }
            }

            if (sec == 0 && !isConfirm) {
                Log.d("skat", "Таймаут установки времени");
            }
            // Java's remainder keeps the sign, so -2, -4 and so on also save. Starting from 10,
            // the file is written at 8, 6, 4 and onward through negative values.
            if(sec % 2 == 0) {
                saveState();
            }

        }

    }

    private Timer timer;
    /**
     * Set by setOnplace and cleared by resetOnplace and setSeconds; it only matters at the tick
     * where sec reaches zero.
     */
    private boolean onplace;
    private boolean isConfirm;


    public OrderController(SkatService sservice) {
        skat = sservice;
        timer = new Timer();
        loadState();
   }

    /**
     * A cancelled Timer cannot schedule again, so each start builds a fresh one. The first tick
     * comes one second after the call, so startTimer(300) leaves sec at 299 after one second.
     */
    public void startTimer(int secs) {
        sec = secs;
        try {
            timer.cancel();
            timer.purge();
        } catch (Exception e) {
        }
        timer = new Timer();
        timer.schedule(new TimerTick(), 1000, 1000);
        timer_active = true;
        Log.d("skat", "запускаем таймер заказа"+sec);
    }

    /**
     * Works like startTimer but resumes from whatever sec already holds; loadState uses this to
     * continue a saved countdown.
     */
    public void startDown() {
        try {
            timer.cancel();
            timer.purge();
        } catch (Exception e) {
        }
        timer = new Timer();
        timer.schedule(new TimerTick(), 1000, 1000);
        timer_active = true;
        Log.d("skat", "запускаем таймер заказа"+sec);
    }

    public void setOnplace() {
        onplace = true;
    }

    public void resetOnplace() {
        onplace = false;
    }

    public void stopTimer() {
        timer.cancel();
        timer.purge();
        timer_active = false;
    }

    /**
     * Only arms the value: the timer is stopped and not restarted, tvalue keeps the starting
     * amount, and onplace is cleared so that zero triggers nothing until setOnplace is called
     * again.
     */
    public void setSeconds(int secs) {
        Log.d("skat", "устанавливаем таймер заказа"+secs);
        stopTimer();
        sec = secs;
        tvalue=secs;
        onplace = false;
    }

    /**
     * Clears the order text to empty strings and the addresses and coordinates to null. Status,
     * currentPage and sec are kept, and a running Timer is not cancelled even though timer_active
     * becomes false.
     */
    public void reset() {
        oid="";
        src="";
        dst="";
        comment="";
        rate_id="";
        name="";
        region_id="";

        src_street=null;
        dst_street=null;
        src_house=null;
        dst_house=null;
        srcLon=null;
        srcLat=null;
        dstLon=null;
        dstLat=null;

        timer_active = false;
    }
    public void saveState() {
        Log.d("skat", "Сохраняем состояние заказа в файл");
        JSONObject order = new JSONObject();
        try {
            order.put("oid", oid);
            order.put("src", src);
            order.put("dst", dst);
            order.put("comment", comment);
            order.put("rate_id", rate_id);
            order.put("name", name);
            order.put("region_id", region_id);

            // org.json drops a key whose value is null, so unset addresses, coordinates, status or
            // currentPage are absent from the file. loadState copes with that through optString,
            // isNull and a guarded getDouble.
            order.put("src_street", src_street);
            order.put("dst_street", dst_street);
            order.put("src_house", src_house);
            order.put("dst_house", dst_house);

            order.put("srcLat", srcLat);
            order.put("srcLon", srcLon);
            order.put("dstLat", dstLat);
            order.put("dstLon", dstLon);

            order.put("currentPage",currentPage);
            order.put("status", status);
            order.put("timer_sec", sec);
            order.put("timer_active", timer_active);
            Log.d("skat", order.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(skat.openFileOutput("currentorder", Context.MODE_PRIVATE));
            outputStreamWriter.write(order.toString());
        }
        catch (IOException e) {
            Log.e("skat", "Ошибка записи файла заказа: " + e.toString());
        } finally {
            try {
                if (outputStreamWriter != null) outputStreamWriter.close();
            } catch (IOException e) {}
        }
    }

    public void deleteState() {
        Log.d("skat", "Удаляем файл заказа");
        File directory = skat.getFilesDir();
        File file = new File(directory, "currentorder");
        file.delete();
    }

    /**
     * Returns false when the file is missing or unreadable, or when it lacks a required key (oid,
     * src, comment, rate_id, name, region_id, timer_active, timer_sec). Fields read before the
     * failing key have already been overwritten.
     */
    public boolean loadState() {
        Log.d("skat", "Читаем состояние заказа из файла");

        String state = "";

        try {
            InputStream inputStream = skat.openFileInput("currentorder");
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                state = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("skat", "Файл заказа не найден: " + e.toString());
            return false;
        } catch (IOException e) {
            Log.e("skat", "Ошибка чтения файла заказа: " + e.toString());
            return false;
        }

        JSONObject order;
        try {
            Log.d("skat", state);
            order = new JSONObject(state);
            oid = order.getString("oid");

            status = order.isNull("status") ? null : order.getInt("status");
            currentPage = order.isNull("currentPage") ? null : order.getInt("currentPage");
            src = order.getString("src");
            dst = order.optString("dst");
            comment = order.getString("comment");
            rate_id = order.getString("rate_id");
            name = order.getString("name");
            region_id = order.getString("region_id");

            src_street = order.optString("src_street", null);
            dst_street = order.optString("dst_street", null);
            src_house = order.optString("src_house", null);
            dst_house = order.optString("dst_house", null);

            timer_active = order.getBoolean("timer_active");
            sec = order.getInt("timer_sec");
            // onplace is not saved, so a restored countdown that reaches zero triggers nothing
            // unless setOnplace is called.
            if(timer_active) {
                startDown();
            }

            try {
                // Coordinates are optional: the first missing one throws, and it and the ones
                // after it keep their previous values instead of failing the load.
                srcLat = order.getDouble("srcLat");
                srcLon = order.getDouble("srcLon");
                dstLat = order.getDouble("dstLat");
                dstLon = order.getDouble("dstLon");
            } catch (Exception e) {
                Log.d("skat", "координаты не сохранены на заказе");
            }

        } catch (JSONException e) {
            Log.e("skat", "Ошибка загрузки json заказа: " + e.toString());
            return false;
        }
        catch (Exception e) {
            Log.e("skat", "Ошибка парсинга файла заказа: " + e.toString());
            return false;
        }
        return true;
    }
}
