package infinity.skat.client;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Класс для работы с самостоятельными заказами
 */
public class DirectOrdersManager {
	static String FILENAME = "directorders";
	/**
	 * Флаг что мы в работе
	 */
	boolean isStarted = false;

	private SkatService skat;
	private ArrayList<String> orders;

	public DirectOrdersManager(SkatService skat) {
		this.skat = skat;
		orders = new ArrayList<String>();
		loadFromFile();
	}

	/**
	 * Читаем заказы из файла в сервис
	 */
	private void loadFromFile() {
		BufferedReader fis = null;
		try {
			fis = new BufferedReader(new InputStreamReader(skat.openFileInput(FILENAME),"UTF-8"));
			String line;
			while ((line = fis.readLine()) != null) {
				Log.d("skat", "Complite orders read line: " + line);
				orders.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("skat",
					"Ошбика при загрузке самостоятельных заказов");
		}finally{
			if ( fis != null ) try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("skat",
				"Ошбика при закрытии файла самостоятельных заказов");
			}
		}
	}

	/**
	 * Сохраняем в файл все заказы,которые к нам "прилипли"
	 */
	private void saveToFile() {
		BufferedOutputStream fio = null;
		try {
			// The file is rewritten from scratch on each save with the whole list, one UTF-8 line
			// per order.
			fio = new BufferedOutputStream(skat.openFileOutput(FILENAME, skat.MODE_PRIVATE));
			Iterator<String> it = orders.iterator();
			while (it.hasNext()) {
				String k = it.next();
				Log.d("skat", "self orders write line " + k);
				fio.write(String.format("%s\n", k).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fio.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Посылаем сигнал на начало самостоятельного заказа
	 */
	public void startOrder() {
		Log.d("skat", "Начинаем самостоятельный заказ");
		isStarted = true;
		// The flag is raised before the request goes out and stays raised until onRegistred or
		// addOrder(Integer, int, int) clears it.
		skat.sendCommand("$DORD");
	}
	/**
	 * Если нам ответили что мы зарегистрированы, значит последний заказ записался
	 * и мы ведем теперь учет сами
	 */
	public void onRegistred(){
		isStarted = false;
	}

	/**
	 * Добавляем заказ в журнал
	 */
	public void addOrder(String order) {
		// Unlike the parameter version, this leaves isStarted unchanged.
		orders.add(order);
		saveToFile();
	}

	/**
	 * Добавляем параметры заказа
	 */
	public void addOrder(Integer price, int distance, int standSeconds) {
		Log.d("skat", "Добавляем самостоятельный заказ "+String.format("%d;%d;%d", price, distance, standSeconds));
		// Stored as price;distance;standSeconds, e.g. 250;4300;120 for a price of 250, 4300
		// distance and 120 seconds standing.
		orders.add(String.format("%d;%d;%d", price, distance, standSeconds));
		saveToFile();
		isStarted = false;
	}
}
