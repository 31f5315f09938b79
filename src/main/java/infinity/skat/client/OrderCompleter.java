/*
 * Keeps a queue of order-completion records keyed by order id that survives restarts and can be
 * resent in bulk. Each record is one line "id;sum;km;stand". The constructor reads the records
 * from the private file completeorders, and each change made through addOrder or delOrder rewrites
 * the whole file from the in-memory map. sendOrders passes each stored line to skat.sendCommand
 * with a $CMPLT; prefix but leaves the map untouched, so a record stays queued until delOrder is
 * called for its id.
 */
package infinity.skat.client;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class OrderCompleter {

    private SkatService skat;
    /**
     * Maps an order id to its full stored line; the id is also the first field of that line.
     */
    private HashMap<String, String> orders;

    static String FILENAME = "completeorders";

    public OrderCompleter(SkatService sservice) {
        skat = sservice;
        orders = new HashMap<String, String>();
        loadFromFile();
    }

    /**
     * Adding an id that is already present replaces its line; for example, addOrder("42", 150, 3,
     * 1) stores "42;150;3;1" under the key "42".
     */
    public void addOrder(String id, Integer sum, Integer km, Integer stand) {
        Log.d("skat", "Принимаем заказ в обработку по завершению "+id);
        String line = String.format("%s;%d;%d;%d", id, sum, km, stand);
        orders.put(id,line);
        saveToFile();
    }

    public void delOrder(String id) {
        Log.d("skat", "Убираем заказ из обработки по завершению "+id);
        if(orders.containsKey(id)) {
            orders.remove(id);
            saveToFile();
        }
    }

    private void loadFromFile() {
        BufferedReader inputReader = null;
        try {
            inputReader = new BufferedReader(new InputStreamReader(skat.openFileInput(FILENAME), "UTF-8"));
            String line = "";
            // The text before the first semicolon becomes the key, so a later line with the same
            // id overwrites an earlier one. A missing file lands in the catch and leaves the map
            // empty.
            while ((line = inputReader.readLine()) != null) {
                Log.d("skat", "Complite orders read line: "+line);
                String[] prms = line.split(";");
                orders.put(prms[0], line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("skat", "Ошбика при загрузке завершенных заказов");
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("skat", "Ошбика при закрытии файла завершенных заказов");
                }
            }
        }
    }

    private void saveToFile() {
        BufferedOutputStream outputStream = null;
        try {
            // MODE_PRIVATE truncates the file, so it ends up holding just the map's lines, in
            // HashMap iteration order rather than insertion order. A write failure is swallowed,
            // while the in-memory map keeps the change.
            outputStream = new BufferedOutputStream(skat.openFileOutput(FILENAME, Context.MODE_PRIVATE));
            for (String val : orders.keySet()) {
                Log.d("skat", "complite orders write line "+orders.get(val));
                outputStream.write(String.format("%s\n", orders.get(val)).getBytes("UTF-8"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void sendOrders() {
        Log.d("skat", "Отправляем все недоставленные сообщения о завершении заказа");
        for (String val : orders.values()) {
            skat.sendCommand("$CMPLT;" + val);
        }
    }
}
