package infinity.skat.client;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * A ConnectionConfiguration to used when establishing a connection to the
 * server.Whithout this Configuration class running Backgroud Service
 * will be very difficult
 *
 * @see Connection#Connection(ConnectionConfiguration)
 */
public class ConnectionConfiguration implements Cloneable {

  private SharedPreferences prefs;

  public String username;

  public String password;

  private String host; // основной сервер

  private String rhost; // резервный сервер

  private int port; // основной порт

  private int rport; // резервный порт

  private int ccount = 0;// счетчик текущих попыток для переключения на круговую 

  /**
   * Флиг использования резерва. При перерождении подключения, переключаемся сюда
   */
  public boolean useReserv = false;

  public ConnectionConfiguration(SharedPreferences prefs) {
    this.prefs = prefs;

    username = prefs.getString("login", "");
    password = prefs.getString("password", "");
    host = prefs.getString("mainServer", "");
    rhost = prefs.getString("reservServer", "");
    // An empty reserve server falls back to the main one, so switching to the reserve still has a
    // host to use.
    if (rhost.equals("")) {
      rhost = host;
    }
    try {
      // A missing or non-numeric port falls back to 1050.
      port = Integer.parseInt(prefs.getString("mainPort", "1050"));
    } catch (Exception e) {
      port = 1050;
    }
    try {
      rport = Integer.parseInt(prefs.getString("reservPort", "1050"));
    } catch (Exception e) {
      rport = 1050;
    }
  }
  /**
   * Возможно потребуется обновить параметры соединения, например если мы начали сеанс, сменили значение в конфиге 
   * и переподключаемся.
   */
  public void refreshConfig(SharedPreferences prefs) {
    // Unlike the constructor, text values are trimmed here; ports are parsed untrimmed in both.
    username = prefs.getString("login", "").trim();
    password = prefs.getString("password", "").trim();
    host = prefs.getString("mainServer", "").trim();
    rhost = prefs.getString("reservServer", "").trim();
    if (rhost.equals("")) {
      rhost = host;
    }
    try {
      port = Integer.parseInt(prefs.getString("mainPort", "1050"));
    } catch (Exception e) {
      port = 1050;
    }
    try {
      rport = Integer.parseInt(prefs.getString("reservPort", "1050"));
    } catch (Exception e) {
      rport = 1050;
    }
  }

  String getUsername() {
    return username;
  }

  String getPassword() {
    return password;
  }

  public void setUsername(String un) {
    username = un;
  }

  public void setPassword(String pass) {
    password = pass;
  }

  public boolean isReconnectionAllowed() {
    // TODO Что это такое?
    return true;
  }

  /**
   * Вернет рабочий адрес в зависимости от текущего состояния
   * Вернет хост а если reservUse == true, вернет запасной,
   * Если ccount > 1 то переключим на резерв или опять на основной (всячески изменим состояние системы)
   * @return текущий используемый адрес
   */
  public String getHost() {
    // поработаем турбо  счетчиком тут
    if (ccount > 1) {// первые пусть подключается по основному
      // Every call counts as a connection attempt. Starting from ccount 0, calls 1 and 2 use the
      // current server. Call 3 flips to the other server and sets ccount to 1, call 4 stays there,
      // and call 5 flips back, giving two attempts per server.
      useReserv = !useReserv ? true : false;
      ccount = 1;
    } else {
      ccount++;
    }

    Log.d("skat", "Используем резервный канал "+useReserv + " (попытка "+ccount+")");
    return useReserv ? rhost : host;
  }
  /**
   * То же что и getHost
   */
  public Integer getPort() {
    // Does not touch the counter; call it after getHost so the port matches the host just chosen.
    return useReserv ? rport : port;
  }
  /**
   * Сбрасываем счетчик подключений (если подключение прошло успешно например)
   * Для того что бы можно было переключаться
   */
  public void resetCounter() {
    // useReserv is kept, so after a reset the next two attempts go to whichever server was last in
    // use.
    ccount = 0;
  }
  /**
   * Перечитываем заданный параметр из настроек и приводим к числу
   */
  public Integer getIntParametr(String key, Integer defaultVal) {
    Integer value;
    String value_s;
    // Read from the preferences on each call; an empty or unparseable value gives defaultVal.
    value_s = prefs.getString(key, "");
    if (!value_s.equals("")) {
      try {
        value = Integer.parseInt(value_s);
      } catch (Exception e) {
        value = defaultVal;
      }
    } else {
      value = defaultVal;
    }
    return value;
  }
}
