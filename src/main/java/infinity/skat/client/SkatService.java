/*
 * Runs as a long-lived Android service that holds the connection to the dispatch server, reads
 * GPS, drives the fare meter (taxometr) and relays every change to bound UI clients through
 * ISkatCallback. onCreate builds the local state and the adapter mSkatable. onStart registers the
 * command, connection and preference listeners on that adapter and connects unless a login prompt
 * is required. Server commands arrive at the CommandListener, which updates currentOrder,
 * currentStatus, regions and the reserve order, persists them through OrderController or private
 * files, and broadcasts to clients. UI requests arrive through the AIDL stub from
 * createServiceStub and go out as "$"-prefixed text commands through mSkatable. These fields are
 * read and written from the main thread, binder threads, the GPS Timer thread and the connecting
 * thread. createAdapter must have run before onStart, because the register methods dereference
 * mSkatable.
 */
package infinity.skat.client;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the location interfaces itself, so GPS fixes and satellite events arrive directly in
 * onLocationChanged and onGpsStatusChanged without any separate listener objects.
 */
public class SkatService extends Service implements LocationListener,
		GpsStatus.Listener {

	/**
	 * Action of bintent, the system broadcast that updateOrder sends while an order is in status
	 * 5. Its extras are filled when an ORD command arrives.
	 */
	public static final String BROADCAST_ACTION = "su.skat.client.orderupdate";

	private static final int SERVICE_NOTIFICATION = 1;

	/**
	 * Reconnect backoff in seconds. connectionFailed doubles the delay after each failure and caps
	 * it at RECONNECT_MAXIMUM (600), giving 5, 10, 20, 40, 80, 160, 320 and then 600 for every
	 * later attempt.
	 */
	private static final int RECONNECT_AFTER = 5;
	private static final int RECONNECT_MAXIMUM = 10 * 60;

	private Skatable mSkatable;

	/**
	 * Read by the delayed reconnect runnable in connectionFailed so that it skips doConnect when
	 * the link is up again; connectionFailed sets it to false.
	 */
	private AtomicBoolean mIsConnected = new AtomicBoolean(false); // Set true
																	// after
																	// successful
																	// connectivity
	private int mConnectionState = SKAT_DISCONNECTED; // текущее состояние
														// подключения
	private AtomicBoolean mConnectionDemanded = new AtomicBoolean(false);

	/**
	 * Current reconnect delay in seconds. The SID handler resets it to RECONNECT_AFTER after a
	 * successful login, and connectionClosed and connectionClosedOnError reuse it for their
	 * delayed reconnects.
	 */
	private int mReconnectTimeout = RECONNECT_AFTER;

	private CommandListener mCommandListener;
	private ConnectionListener mConnectionListener;

	private ServiceNotification mServiceNotification = null;

	/**
	 * Non-null while a connect attempt runs. doConnect refuses to start a second thread while it
	 * is set; the thread's finally block and doDisconnect clear it.
	 */
	private Thread mConnectingThread;

	/**
	 * Values of mConnectionState that are sent to clients through connectionDone. The SID handler
	 * picks SKAT_CONNECTED_RESERV instead of SKAT_CONNECTED when mSkatable.isReserv() is true.
	 */
	public static final int SKAT_DISCONNECTED = 0;
	public static final int SKAT_CONNECTING = 1;
	public static final int SKAT_CONNECTED = 2;
	public static final int SKAT_CONNECTED_RESERV = 3;



	/**
	 * Every broadcast here is a beginBroadcast/finishBroadcast pair. Calling beginBroadcast again
	 * before finishBroadcast throws IllegalStateException, which is why many callers wrap it in
	 * try and return early.
	 */
	private RemoteCallbackList<ISkatCallback> mUiCallbacks = new RemoteCallbackList<ISkatCallback>();

	/**
	 * Created during service construction, so it is bound to the main looper. Connection failures
	 * and reconnects are posted here, so their state changes and broadcasts run on the main thread
	 * and not on the connecting thread.
	 */
	private Handler mMainHandler = new Handler();

	public SharedPreferences preferences;

	private ISkatService.Stub mBinder;

	/**
	 * Stays "0" when the package lookup in onCreate fails.
	 */
	private String version = "0";

	/**
	 * True while the meter runs. It decides whether location fixes reach taxometr, whether the
	 * timer sends $TRACK, whether a rising free-order count plays a sound, and whether ORDDETAILS
	 * may replace the per-km tariff.
	 */
	private boolean tmIsActive;
	private Taxometr taxometr;
	private SoundPlayer soundPlayer;

	/**
	 * Pending-download flags. A UI request sets them, and so does onCreate when a local file fails
	 * to load. On every SID the listener resends the matching $GET request for each flag that is
	 * set, so a request made while offline is sent after the next login.
	 */
	protected boolean mLoadRegions = false; // признак загрузки списка районов
	protected boolean mLoadMsgTemplates = false; // признак загруки шаблонов
													// смс
	protected boolean mLoadRates = false; // признак загрузки тарифов
	/**
	 * Set by the loadOrderTimes stub and checked on SID just like the flags above.
	 */
	protected boolean mLoadOrderTimes; // признак загрузки времени подъезда
	protected boolean mLoadRateRegions; // признак загрузки районов тарифов
	/**
	 * Id of the active order, with the empty string meaning none. ORD, DORD and the reserve-order
	 * methods set it; completion, rejection and cancellation reset it to "".
	 */
	protected String currentOrder = ""; // номер текущего заказа
	/**
	 * Server order status as an Integer. It stays null until an order arrives or onCreate restores
	 * it from OrderController, which is why several checks test it for null first.
	 */
	protected Integer currentStatus; // статус текущего заказа
	/**
	 * Set true by the SID handler. The load* stub methods send their request at once only while it
	 * is true and otherwise leave it to the next SID.
	 */
	protected boolean mConnected = false;

	/**
	 * Cleared by dontAskGPSSettings; after that checkGPS no longer asks the clients to open the
	 * GPS settings.
	 */
	private boolean askGPSSettings = true; // если флаг сброшен, запрос не
											// показываем
	private OrderCompleter orderCompliter;
	/**
	 * Set to true when a RESORD arrives and to false by resOrderMessageShowed. It is passed to
	 * newReservOrder so clients can tell whether the reserve-order message still needs showing.
	 */
	private boolean showResOrder = false;
	private SharedPreferences.OnSharedPreferenceChangeListener prefslistener;
	private DirectOrdersManager directOrderManager;

	/**
	 * Screen number reported by the UI through changePage. It is forced to 11 on a new order and
	 * to 1 when an order is rejected or cancelled, and it is persisted in OrderController so
	 * onCreate can restore it.
	 */
	protected int currentPage = 0;
	
	/**
	 * Set by setAuthInfo. While the "asklogin" preference is on, checkLogin keeps asking clients
	 * for credentials until this becomes true.
	 */
	private boolean loginIsSet;
	/**
	 * Queue region and position from the last POS. ORD, DORD, UNREG and any connection loss set
	 * both back to null, and getRegPosition replays them only when both are known.
	 */
	private Integer regRegion = null;

	private Integer regPosition = null;
	/**
	 * The raw RESORD command currently held. params[0] is the order id, params[3] the tariff
	 * string, and params[5] and params[6] the optional name and comment.
	 */
	private SkatCommand currentReservOrder = null;

	/**
	 * Free waiting time in minutes; every use multiplies it by 60 before setSeconds, so 10 gives a
	 * 600-second countdown. It is refreshed from taxometr.getFreeWaitTime() whenever a tariff is
	 * applied.
	 */
	private int freeWaitTime = 10;
	
	/**
	 * Minutes last sent with $CFRM. ORDSTATUS resends it when the server still reports a status
	 * from before the confirmation.
	 */
	private Integer currentOrderTime=1;

	/**
	 * Persistent copy of the order state (id, status, addresses, countdown). Each change here is
	 * followed by saveState so onCreate can restore an order after a restart.
	 */
	public OrderController order_controller;
	
	/**
	 * Created once in onCreate and reused. Every ORD overwrites its src, rate, name and comment
	 * extras before updateOrder sends it.
	 */
	Intent bintent;

	/**
	 * Static tariff timestamp. It comes from taxometr.rateTimeStamp after a successful load in
	 * onCreate, or from params[0] of an RTS command.
	 */
	static String ratetimestamp=null;

	// ---------- GPS --------------------
	private LocationManager lm;
	/**
	 * Runs GpsSenderTask on its own timer thread. onDestroy cancels it.
	 */
	private Timer sendGpsTimer;
	/**
	 * elapsedRealtime of the last fix. onGpsStatusChanged compares it with a 5000 ms window to
	 * decide whether a fix is current.
	 */
	private long mLastLocationMillis;
	private boolean hasGPSFix;
	private Location lastLocation;
	private String chat = "";

	// районы: номер района -> данные района (машины, свободные заказы)
	private Map<Integer, RegionItem> regions;
	/**
	 * Last reserve-order count from RESORDS. The reserve sound plays only when a new count is
	 * higher than this one.
	 */
	private int resOrdersCount = 0;

	/**
	 * Returns the AIDL stub that createServiceStub built in onCreate, so every bound client talks
	 * to the same stub.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returning true asks Android to call onRebind for clients that bind later, instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		{
			return true;
		}
	}

	/**
	 * The order of steps matters. The regions map must exist before loadRegions, the stub before
	 * any bind, taxometr before the tariff loads and before the order restore, and the adapter
	 * before onStart registers listeners on it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		Log.d("skat", "Инициализируем службу СКАТ");
		regions = new HashMap<Integer, RegionItem>();
		createServiceStub();

		// Пытаемся получить текущую версию
		try {
			// Reads the app's versionName for getVersion. If the package lookup fails, version
			// stays "0".
			PackageInfo manager = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			version = manager.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mServiceNotification = ServiceNotification.getInstance();
		Log.d("skat", "Проверяем доступность GPS");
		// LOCATION_PROVIDERS_ALLOWED is a comma-separated list of provider names. When "gps" is
		// missing, a broadcast is sent to the system settings widget provider with the data value
		// shown; when it is present, nothing is sent.
		String provider = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (!provider.contains("gps")) { // if gps is disabled
			final Intent poke = new Intent();
			poke.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			sendBroadcast(poke);
		}

		Log.d("skat", "Запрашиваем обновление координат у GPS приемника");
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Minimum time and distance of 0 request every fix the provider produces. A device without
		// GPS throws here; the toast reports it, and the status listener below is still added.
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		} catch (Exception e) {
			Log.d("skat", "GPS отсутствует");
			Toast toast = Toast.makeText(getApplicationContext(),
					"В вашем устройстве отсутствует GPS премник",
					Toast.LENGTH_LONG);
			toast.show();
		}

		lm.addGpsStatusListener(this);

		sendGpsTimer = new Timer();

		// The "gps_interval" preference holds seconds as a string, so the default "30" gives 30000
		// ms. The first send comes one interval after start and then repeats every interval. A
		// non-numeric value throws NumberFormatException out of onCreate.
		Integer gpsinterval = Integer.parseInt(preferences.getString(
				"gps_interval", "30")) * 1000;
		sendGpsTimer.schedule(new GpsSenderTask(), gpsinterval, gpsinterval);

		updateServiceNotification();

		soundPlayer = new SoundPlayer(this);
		Log.d("skat", "Инициализируем таксометр");
		taxometr = new Taxometr(this);
		Log.d("skat", "Загружаем стоянки");
		loadRegions();
		// загружаем данные о тарифах
		if (!taxometr.loadRates()) {
			Log.i("skat", "Загрузить тарифы не удалось");
			mLoadRates = true;
		}else{
			Log.i("skat", "тарифы загружены успешно");
			ratetimestamp=taxometr.rateTimeStamp;
		}

		// загружаем данные о дискотных регионах
		if (!taxometr.rgnMonitor.loadRegions()) {
			Log.i("skat", "Загрузить районы тарифов не удалось");
			mLoadRateRegions = true;
		}else{
			Log.i("skat", "районы тарифов загружены успешно");
		}

		Log.d("skat", "Инициализируем службы заказа");
		// создаем сервис доставки заказов.
		orderCompliter = new OrderCompleter(this);

		directOrderManager = new DirectOrdersManager(this);

		createAdapter();

		Log.d("skat", "Запускаем службу СКАТ");

		// Starting itself with an explicit intent keeps the service running after clients unbind,
		// and it triggers onStart, which registers the listeners and connects.
		Intent skatServiceIntent = new Intent(this, SkatService.class);
		skatServiceIntent.setAction("su.skat.client.SKATSERVICE");
		startService(skatServiceIntent);

		bintent = new Intent(
				BROADCAST_ACTION);

		// OrderController reloads the saved order state in its constructor; the block below copies
		// it into this service's fields.
		order_controller = new OrderController(this);

		
		
		// With a saved order id, the id, screen and status are restored. Status 4 is the value
		// startOrder and reservOrderStart set when the meter starts, so for it the meter state is
		// reloaded and the meter is activated again.
		if ((null != order_controller.oid) && !order_controller.oid.equals("")) {
			currentOrder = order_controller.oid;
			if (order_controller.currentPage != null) currentPage = order_controller.currentPage;
			currentStatus=order_controller.status;
			if (currentStatus != null && currentStatus==4){
				taxometr.loadState();
				tmIsActive = true;
				taxometr.activate();
			}
		}
	}

	/**
	 * загружает список районов из файла
	 * 
	 * @return true, если список загружен
	 */
	private boolean loadRegions() {
		// Clearing first means a failed read leaves the map empty or partly filled. Each line is
		// "number,name": for example "3,North" becomes key 3 with RegionItem("North"). A line
		// without a comma or with a bad number throws, and the method returns false with the rows
		// read so far.
		regions.clear();
		BufferedReader reader = null;
		boolean rez = false;

		try {
			reader = new BufferedReader(new InputStreamReader(
					openFileInput("regions"), "UTF-8"));
			String citem;
			while ((citem = reader.readLine()) != null) {
				String[] items = citem.split(",");
				regions.put(Integer.parseInt(items[0]), new RegionItem(
						items[1]));

			}
			rez = true;
		} catch (Exception r) {
			r.printStackTrace();
			Log.i("skat", "Ошбика при загрузке районов");
			rez = false;
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("skat", "Ошбика при закрытии файла районов");
				rez = false;
			}
		}
		return rez;
	}

	/**
	 * Обновлет напоминание
	 */
	private void updateServiceNotification() {
		// Builds an ongoing notification that the user can't dismiss; tapping it opens
		// MainActivity. It is shown on create, at every new connect attempt and after each failure
		// while a connection is still wanted.
		final CharSequence from = "SKAT терминал";
		final CharSequence message = "Скат терминал сейчас работает";
		final Notification n = new Notification(R.drawable.skat, from,
				System.currentTimeMillis());
		n.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;

		n.contentIntent = PendingIntent.getActivity(this, 0, new Intent(
				SkatService.this, MainActivity.class), 0);
		n.setLatestEventInfo(SkatService.this, from, message, n.contentIntent);

		Log.d("SKAT", "Показываем иконку в области уведомлений");

		mServiceNotification.showNotification(this, SERVICE_NOTIFICATION, n);
	}

	@Override
	public void onDestroy() {
		// GPS callbacks are removed first so no fix reaches the meter while the rest shuts down.
		// doDisconnect then hides the notification and drops the adapter, and the timers are
		// cancelled last.
		if (lm != null) {
			lm.removeUpdates(this);
			lm.removeGpsStatusListener(this);
		}
		super.onDestroy();
		doDisconnect();
		sendGpsTimer.cancel();
		taxometr.killTimers();
		order_controller.stopTimer();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Runs on every start request, so each call creates new listener objects and registers
		// them on mSkatable. While the "asklogin" preference is true, no connection is made until
		// setAuthInfo supplies credentials.
		super.onStart(intent, startId);

		mConnectionState = SKAT_CONNECTING;

		registerCommandListener();
		registerConnectionListener();
		registerPreferenceListener();

		if (!preferences.getBoolean("asklogin", false)) {
			doConnect();
		}
	}

	/**
	 * Регистрация обработчика изменений настроечных параметров
	 */
	private void registerPreferenceListener() {
		// The preferences object holds this listener only weakly, which is why it is kept in a
		// field. When a key containing "Server" or "Port", or exactly login or password, changes,
		// the stored sid is cleared and the adapter rereads its settings. This listener does not
		// reconnect by itself.
		prefslistener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				Log.d("skat", "Изменена настройка " + key);
				if ((key.contains("Server")) || (key.contains("Port"))
						|| (key.equals("login")) || (key.equals("password"))) {
					Log.i("skat",
							"Настройки были изменены. Пробуем подключиться");
					// сбрасываем идентификатор сессии
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("sid", "");
					editor.commit();
					// перечитываем настройки адаптера
					if (mSkatable != null) {
						mSkatable.refreshConfig();
					}

				}

			}

		};

		preferences.registerOnSharedPreferenceChangeListener(prefslistener);
	}

	private void doConnect() {
		// Marks the connection as wanted so that connectionFailed keeps scheduling retries until
		// doDisconnect clears the mark.
		mConnectionDemanded.set(true);

		// Only one connect attempt runs at a time. The attempt runs on a new thread because
		// mSkatable.doConnect blocks. A false result or a SkatException is handed to the main
		// thread through postConnectionFailed, and the finally block frees the slot for the next
		// attempt.
		if (mConnectingThread == null) {
			updateServiceNotification();
			mConnectingThread = new Thread() {
				@Override
				public void run() {
					Log.i("SKAT", "run connection thread");
					try {

						if (!mSkatable.doConnect())
							postConnectionFailed("Inconsistency in Skatable.doConnect()");

					} catch (final SkatException e) {

						// The message sent to connectionFailed joins the exception text and its
						// cause on two lines, for example "connect failed" plus "\n" plus
						// "timeout".
						String errorMessage = e.getLocalizedMessage();

						if (e.getCause() != null)
							errorMessage += "\n"
									+ e.getCause().getLocalizedMessage();

						postConnectionFailed(errorMessage);

						logError("SkatException in doConnect():");
						e.printStackTrace();

					} finally {
						mConnectingThread = null;
					}

				}
			};

			mConnectingThread.start();
			// The state and the connectionInit broadcast are updated at once from the calling
			// thread, before the attempt finishes, so clients show "connecting" right away.
			mConnectionState = SKAT_CONNECTING;

			{
				// Update UI clients
				final int broadCastItems = mUiCallbacks.beginBroadcast();

				for (int i = 0; i < broadCastItems; ++i) {
					try {
						mUiCallbacks.getBroadcastItem(i).connectionInit();
					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
						logError("caught RemoteException: " + e.getMessage());
					}
				}

				mUiCallbacks.finishBroadcast();
			}

		} else {
			Log.i("skat", "Поток подключения уже запущен!");
		}
	}

	private void postConnectionFailed(final String reason) {
		// Moves the failure handling onto the main looper, so connectionFailed updates state and
		// runs its broadcast on the main thread and not on the connecting thread.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				connectionFailed(reason);
			}
		});

	}

	private void playSound(int soundid) {
		// Each call makes its own MediaPlayer, which releases itself on completion, so overlapping
		// sounds don't share a player.
		MediaPlayer mMediaPlayer = MediaPlayer.create(this, soundid);
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mMediaPlayer.start();

	}

	/**
	 * While a connection is wanted, a retry is scheduled after the current delay and the delay
	 * then doubles up to 600 s. For example, seven failures in a row schedule retries at 5, 10,
	 * 20, 40, 80, 160 and 320 s, and every later one at 600 s. The retry rechecks both flags when
	 * it fires, so a doDisconnect or a recovered link in between cancels it. Without a wanted
	 * connection, only the notification is hidden. Clients get connectionInit in both cases.
	 */
	private void connectionFailed(String reason) {
		logInfo("connectionFailed: " + reason);
		mIsConnected.set(false);

		mConnectionState = SKAT_CONNECTING;

		if (mConnectionDemanded.get()) {
			updateServiceNotification();
			// Reconnect required
			logInfo("connectionFailed(): registering reconnect in "
					+ mReconnectTimeout + "s");

			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mConnectionDemanded.get()) {
						if (mIsConnected.get()) {
							logError("Reconnect attempt aborted: we are connected again!");
						} else {
							doConnect();
						}
					}
				}
			}, mReconnectTimeout * 1000);

			mReconnectTimeout = mReconnectTimeout * 2;

			if (mReconnectTimeout > RECONNECT_MAXIMUM)
				mReconnectTimeout = RECONNECT_MAXIMUM;

		} else {
			mServiceNotification.hideNotification(this, SERVICE_NOTIFICATION);
		}

		// Update UI clients
		final int broadCastItems = mUiCallbacks.beginBroadcast();

		for (int i = 0; i < broadCastItems; ++i) {
			try {
				mUiCallbacks.getBroadcastItem(i)
				.connectionInit();
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
				logError("caught RemoteException: " + e.getMessage());
			}
		}

		mUiCallbacks.finishBroadcast();
	}

	public void doDisconnect() {

		Log.d("skat", "doDisconnect");

		// Cleared first so any retry already posted by connectionFailed does nothing when it
		// fires.
		mConnectionDemanded.set(false);

		// join blocks the caller until the connecting thread ends. The interrupt only shortens the
		// wait if mSkatable.doConnect reacts to interruption.
		if (mConnectingThread != null) {
			try {
				mConnectingThread.interrupt();
				mConnectingThread.join();
			} catch (InterruptedException e) {
				logError("doDisconnect: failed catching connecting thread");
			} finally {
				mConnectingThread = null;
			}
		}

		if (mSkatable != null) {
			mSkatable.disconnect();
		}

		Log.d("skat", "skat disconnect success");

		// After this the adapter is gone; a new one is only created by createAdapter, which is
		// called from onCreate.
		mSkatable = null;
		mServiceNotification.hideNotification(this, SERVICE_NOTIFICATION);
	}

	private void createAdapter() {
		// Only a NullPointerException from the constructor is caught, and in that case mSkatable
		// stays null.
		try {
			mSkatable = new SkatableImp(this);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void logError(String string) {
		Log.e("skat", string);
	}

	private void logInfo(String string) {
		Log.i("skat", string);
	}

	public SharedPreferences getPrefs() {
		return preferences;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Реализация методов сервиса
	 */
	private void createServiceStub() {
		// The AIDL methods below run on binder threads when called from another process, and they
		// read and write the same fields as the command listener and the GPS timer.
		mBinder = new ISkatService.Stub() {

			@Override
			public int getConnectionState() throws RemoteException {
				// Besides returning the state, this call resends the pending-order broadcast
				// through updateOrder while an order is held, so a newly opened screen can pick up
				// an order still in status 5.
				if (currentOrder != "") {
					updateOrder();
				}
				return mConnectionState;
			}

			/**
			 * Метод запускает рассылку списка стоянок.
			 */
			@Override
			public void loadRegions() throws RemoteException {
				Log.i("skat",
						"принят запрос на загрузку районов");
				// The flag makes sure the region list is requested on the next SID even when there
				// is no connection now; it is also sent at once when already connected.
				mLoadRegions = true;
				if (mConnected) {
					mSkatable.sendCommand("$GETRGNS");
				}
			}

			@Override
			public void registerUiCallback(ISkatCallback uiCallback)
					throws RemoteException {
				// Any earlier registration of the same callback is removed before it is added
				// again. Then a reserve order that is still pending is replayed to all clients,
				// using params[5] and params[6] for name and comment when present and ""
				// otherwise. A null callback is not registered, but the replay still runs.
				if (uiCallback != null) {
					Log.d("skat", "Регистрируем ui callback");
					try {
						mUiCallbacks.unregister(uiCallback);
					} catch (Exception e1) {

					}
					mUiCallbacks.register(uiCallback);
				}
				if (currentReservOrder != null) {
					String name = "";
					if (currentReservOrder.params.length > 5) {
						name = currentReservOrder.params[5];
					}
					String comment = "";
					if (currentReservOrder.params.length > 6) {
						comment = currentReservOrder.params[6];
					}
					final int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.newReservOrder(
											currentReservOrder.params[0],
											currentReservOrder.params[1],
											currentReservOrder.params[4],
											name, comment, showResOrder);
						} catch (RemoteException e) {

							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();

				}
			}

			@Override
			public void unregisterUiCallback(ISkatCallback uiCallback) {
				mUiCallbacks.unregister(uiCallback);
			}

			@Override
			public void sendCommand(String msg) throws RemoteException {
				// A null text is dropped, and so is any command while there is no adapter.
				if (msg == null)
					return;

				if (mSkatable != null) {
					mSkatable.sendCommand(msg);
				}
			}

			/**
			 * Запрашиваем обновление шаблонов с сервера
			 */
			@Override
			public void loadMessageTemplates() throws RemoteException {
				Log.i("skat",
						"принят запрос на загрузку шаблонов сообщений");
				mLoadMsgTemplates = true;
				if (mConnected) {
					mSkatable.sendCommand("$GETSMSTMPLTS");
				}

			}

			/**
			 * загружаем данные о тарифах с сервера
			 */
			@Override
			public void loadRates() throws RemoteException {
				Log.i("skat",
						"принят запрос на загрузку тарифов");
				mLoadRates = true;
				if (mConnected) {
					mSkatable.sendCommand("$GETRTS");
				}

			}
			
			/**
			 * Заказ назначен, отсылаем серверу время до подъезда
			 */
			@Override
			public void setOrderTime(int time) throws RemoteException {
				// Confirms the order with the arrival time in minutes, for example time 7 sends
				// "$CFRM;123;7" and starts a 420-second countdown. Status 2 and the hidden reject
				// and not-out buttons are persisted. currentOrderTime is kept so ORDSTATUS can
				// resend the same confirmation.
				currentOrderTime=time;
				mSkatable.sendCommand(String.format("$CFRM;%s;%d",
						currentOrder, time));
				currentStatus = 2;
				order_controller.status = 2;
				order_controller.setSeconds(time * 60);
				order_controller.show_reject = false;
				order_controller.show_notout = false;
				order_controller.saveState();
				
			}
			/**
			 * Вызвался на месте
			 */
			@Override
			public void onplaceOrder() throws RemoteException {
				// Reports arrival and switches to status 3, starting the free-waiting countdown of
				// freeWaitTime minutes (600 s for the default 10) and marking the controller as on
				// place.
				mSkatable.sendCommand(String.format("$ONPLACE;%s", currentOrder));
				currentStatus = 3;
				order_controller.status = 3;
				
				order_controller.setOnplace();
				order_controller.setSeconds(freeWaitTime * 60);
				order_controller.saveState();
			}
			
			/**
			 * Начали отвозить заказ
			 */
			@Override
			public void startOrder() throws RemoteException {
				// The greeting plays only when the "play_hello" preference is "1", the default.
				// The server gets status 4, the countdown stops, and the meter starts with
				// startTaxometr(false) without resetTaxometr, so any value it already holds is
				// kept.
				if (preferences.getString("play_hello", "1").equals("1")){
					soundPlayer.playSingle(R.raw.hello);
				}
				mSkatable.sendCommand(String.format("$ORDST;%s;4", currentOrder));
				currentStatus = 4;
				order_controller.status = 4;
				order_controller.saveState();
				order_controller.stopTimer();
				tmIsActive=true;
				taxometr.startTaxometr(false); 
				
			}
			
			// заканчиваем заказ с указанной суммой
			@Override
			public void orderComplite(int summ) throws RemoteException {
				// Without an active order nothing is sent. Otherwise "$CMPLT;id;sum" goes out and
				// the order is cleared both here and in OrderController.
				if (currentOrder == null)
					return;
				if (currentOrder.equals(""))
					return;
				mSkatable.sendCommand(String.format("$CMPLT;%s;%d",
						currentOrder,
						summ));
				currentOrder = "";
				order_controller.oid = "";
				order_controller.reset();
				order_controller.saveState();

			}

			// запрашиваем загрузку от сервера времени подъезда
			@Override
			public void loadOrderTimes() throws RemoteException {
				Log.i("skat",
						"принят запрос на загрузку времени подъезда");
				mLoadOrderTimes = true;
				// Any exception from sending is swallowed; the flag is already set, so the request
				// is repeated on the next SID.
				try {
					if (mConnected) {
						mSkatable.sendCommand("$GETORDERTIMES");
					}
				} catch (Exception e) {
				}
			}

			/**
			 * Запрашиваем с сервера районы тарифов
			 */
			@Override
			public void loadRateRegions() throws RemoteException {
				Log.i("skat",
						"принят запрос на загрузку регионов тарифов");
				mLoadRateRegions = true;
				if (mConnected) {
					mSkatable.sendCommand("$GETRATEREGIONS");
				}
			}

			// построечник уведомляет сервис о смене своего экрана
			@Override
			public void changePage(int pageNum) throws RemoteException {
				Log.d("skat",
						"уведомление о смене экрана"
								+ pageNum);
				// Stored in OrderController too, so onCreate restores the same screen after a
				// restart.
				currentPage = pageNum;
				order_controller.currentPage=currentPage;
				order_controller.saveState();
			}

			// больше не предлагаем открыть настройки GPS
			@Override
			public void dontAskGPSSettings() throws RemoteException {
				askGPSSettings = false;

			}

			@Override
			public void checkGPS() throws RemoteException {
				// Asks every client to offer the GPS settings until dontAskGPSSettings turns this
				// off. The outer catch absorbs the exception beginBroadcast throws during another
				// broadcast.
				if (askGPSSettings) {
					try {
						final int broadCastItems = mUiCallbacks
								.beginBroadcast();
						
						for (int i = 0; i < broadCastItems; ++i) {
							try {
								mUiCallbacks
										.getBroadcastItem(i)
										.askGPSSettings();
							} catch (Exception e) {

								logError("caught RemoteException: "
										+ e.getMessage());
							}
						}
						
						mUiCallbacks.finishBroadcast();
					} catch (Exception e) {
						//Избежали крэша при неактивной активити
					}
				}
			}
			
			/**
			 * запускаем таксометр
			 */
			@Override
			public void startTaxometr() throws RemoteException {
				
				// Starts the meter from zero: an optional greeting, a self-started order in
				// directOrderManager when "selforder_enable" is "1", then reset and start. When an
				// order is active and a fix exists, one $TRACK with longitude then latitude marks
				// the start point.
				if (preferences.getString("play_hello", "1").equals("1")){
					soundPlayer.playSingle(R.raw.hello);
				}
				
				if (preferences.getString("selforder_enable", "1").equals("1")){
					directOrderManager.startOrder();
				}
				
				
				tmIsActive = true;
				taxometr.resetTaxometr();
				taxometr.startTaxometr(false);
				
				if (!currentOrder.equals("")) {
					if ((mSkatable != null) && (lastLocation != null)) {
						mSkatable.sendCommand(String
								.format("$TRACK;%s;%f;%f", currentOrder,
										lastLocation
												.getLongitude(),
										lastLocation
												.getLatitude()));
					}
				}
				
			}

			/**
			 * приостанавливаем таксометр
			 */
			@Override
			public void pauseTaxometr() throws RemoteException {
				taxometr.setPaused();

			}

			/**
			 * Останавливаем таксометр, возвращается итоговая цена
			 */
			@Override
			public int stopTaxometr() throws RemoteException {
				// Stops the meter and builds the spoken receipt. With "play_price" on and a price
				// of 250, the list is the price clip, the clips from soundPlayer.numberSeq(250)
				// and, with "play_thank" on, the thank clip; a zero price speaks no amount. A
				// final $TRACK marks the end point when an order and a fix exist.
				Integer price = taxometr.stopTaxometr();
				
				List<Integer> pls=new ArrayList<Integer>(); 
				if (preferences.getString("play_price", "1").equals("1")){
					if (price>0){
						pls.add(R.raw.price);
						pls.addAll(soundPlayer.numberSeq(price));
					}
				}
				
				if (preferences.getString("play_thank", "1").equals("1")){
					pls.add(R.raw.thank);
				}
				
				
				
				soundPlayer.playList(pls);
				
				
				tmIsActive = false;
				if (!currentOrder.equals("")) {
					if ((mSkatable != null) && (lastLocation != null)) {
						mSkatable.sendCommand(String
								.format("$TRACK;%s;%f;%f", currentOrder,
										lastLocation
												.getLongitude(),
										lastLocation
												.getLatitude()));
					}
				}

				// A self-started order is recorded only in directOrderManager. For a dispatched
				// order the server gets "$CMPLT;id;price;distance;standSeconds", and
				// orderCompliter keeps a copy so that it can be resent on the next SID until
				// CMPLTOK confirms it.
				if (directOrderManager.isStarted){
					directOrderManager.addOrder(price,taxometr.getDistance(),taxometr.getStandSeconds());
					Log.d("skat", "заказ был самостоятельным");
				}else{
				
					if (currentOrder == null)
						return price;

					// A reserve order that has just been driven is dropped here, because
					// reservOrderStart leaves it in place while it runs.
					if (currentReservOrder != null) {
						if (currentOrder.equals(currentReservOrder.params[0])) {
							currentReservOrder = null;
						}
					}

					if (!currentOrder.equals("")) {
	
						mSkatable.sendCommand(String
								.format("$CMPLT;%s;%d;%d;%d",
										currentOrder, price,
										taxometr.getDistance(),
										taxometr.getStandSeconds()));
						orderCompliter.addOrder(currentOrder, price,
								taxometr.getDistance(),
								taxometr.getStandSeconds());
	
						currentOrder = "";
						order_controller.oid="";
						order_controller.saveState();
					}
				}

				return price;
			}

			
			/**
			 * Ставим на стояние
			 */
			@Override
			public void standTaxometr() throws RemoteException {

				taxometr.activateStandMode();
			}

			/**
			 * Меняем тариф
			 */
			@Override
			public void changeRate(int rateid) throws RemoteException {
				// taxometr resolves the chosen tariff first, and the server is then told the id it
				// reports, which may differ from the raw choice.
				taxometr.rateChoised(rateid);
				if (!currentOrder.equals("")) {
					mSkatable.sendCommand(String
							.format("$CHRATE;%s;%s", currentOrder,
									taxometr.getCurrentRateId()));
				}

			}

			@Override
			public List<String> getRates() throws RemoteException {

				// Returns null until tariffs have been loaded, so callers must handle a missing
				// list.
				if (taxometr.choiseRate == null) {
					Log.i("SKAT",
							"Тарифы не загружены");
					return null;
				}
				return taxometr.choiseRate;

			}


			@Override
			public int getCurrentPage() throws RemoteException {
				Log.d("skat",
						"Запрошен номер экрана "
								+ currentPage);
				return currentPage;
			}

			@Override
			public void clientNotOut() throws RemoteException {
				Log.d("skat", "client not out. order: "
						+ currentOrder
						+ " status: " + currentStatus);
				// Acts only while an order is active and its status is 11; for any other status,
				// including 3 or 4, nothing happens. It then sends "$ORDST;id;7" and starts the
				// meter in waiting mode with startTaxometr(true).
				if ((currentOrder != null)
						&& (currentStatus != null)) {
					if (!currentOrder.equals("")){
						if (currentStatus != 4){
							if (currentStatus != 10){
								if (currentStatus == 11){
									Log.d("skat",
											"Запускаем режим ожидания");
									if (mSkatable != null) {
										mSkatable.sendCommand(String
												.format("$ORDST;%s;7",
														currentOrder));
									}
									taxometr.startTaxometr(true);
								}
							}
						}
					}

				}
			}

			/**
			 * Отказываемся от заказа
			 */
			@Override
			public void orderReject() throws RemoteException {
				if (currentOrder == null) {

				} else {
					// Rejects the active order on the server when an adapter exists, then clears
					// it locally and returns the screen to page 1 in any case.
					if (!currentOrder.equals("")) {
						if (mSkatable != null) {
							mSkatable.sendCommand(String.format("$RJCT;%s", currentOrder));
						}
						
						currentOrder = "";
						order_controller.oid = "";
						order_controller.saveState();
						currentPage = 1;
					}
				}
			}

			/**
			 * запрашиваем состояние регистрации на стоянке
			 */
			@Override
			public void getRegPosition() throws RemoteException {
				// Replays the last known POS position to every client, and nothing when either
				// value is unknown. A concurrent broadcast makes beginBroadcast throw, and the
				// method then returns silently.
				try {
					final int broadCastItems = mUiCallbacks
							.beginBroadcast();
					
					for (int i = 0; i < broadCastItems; ++i) {
						try {
							if ((regRegion != null) && (regPosition != null)) {
								mUiCallbacks
										.getBroadcastItem(i)
										.positionChange(regRegion,
												regPosition);
							}
						} catch (RemoteException e) {

							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}
					
					mUiCallbacks.finishBroadcast();
				} catch (Exception e) {
					return;
				}

				
			}

			/**
			 * Запрашиваем состояние стоянок
			 */
			@Override
			public void getRgnState() throws RemoteException {
				// Each client gets one newRegionState per known region. A RemoteException stops
				// the remaining regions for that client only, while any other exception still
				// reaches finishBroadcast through the outer catch.
				if (regions != null) {
					final int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}
					try {
						for (int i = 0; i < broadCastItems; ++i) {
							try {
								for (Integer rindex : regions.keySet()) {
									RegionItem ri = regions.get(rindex);
									mUiCallbacks.getBroadcastItem(i)
											.newRegionState(rindex,
													ri.getCars(),
													ri.getFreeOrders());

								}
							} catch (RemoteException e) {

								logError("caught RemoteException: "
										+ e.getMessage());
							}
						}
						mUiCallbacks.finishBroadcast();
					} catch (Exception e) {
						Log.d("skat",
								"Ошибка при запросе статусов района");
						mUiCallbacks.finishBroadcast();
					}

				}
			}

			@Override
			public void cfrmReservOrder() throws RemoteException {
				// Sends acceptance "1" and keeps the reserve order, because reservOrderStart and
				// reservOrderOnPlace read it later.
				if (currentReservOrder != null) {
					mSkatable.sendCommand(String
							.format("$CFRMRESORD;%s;1",
									currentReservOrder.params[0]));
				}

			}

			@Override
			public void rejectReservOrder() throws RemoteException {
				// Sends refusal "0" and forgets the reserve order, so later start or on-place
				// calls do nothing.
				if (currentReservOrder != null) {
					mSkatable.sendCommand(String
							.format("$CFRMRESORD;%s;0",
									currentReservOrder.params[0]));
					currentReservOrder = null;
				}
			}

			@Override
			public void reservOrderStart() throws RemoteException {
				// Turns the held reserve order into the current one in status 4, stops the
				// countdown, resets the meter and applies the tariff from params[3] before
				// starting it. The reserve order itself stays until stopTaxometr or a cancel
				// removes it.
				if (currentReservOrder != null) {
					currentOrder = currentReservOrder.params[0];
					order_controller.oid = currentReservOrder.params[0];
					order_controller.status = 4;
					order_controller.stopTimer();
					order_controller
							.saveState();
					
					if (preferences.getString("play_hello", "1").equals("1")){
						soundPlayer.playSingle(R.raw.hello);
					}
					
					mSkatable.sendCommand(String.format("$ORDST;%s;4", currentOrder));
					currentStatus = 4;
					tmIsActive = true;
					taxometr.resetTaxometr();

					String mrate;

					// The tariff string is parsed the same way as for ORD. "5-10" gives rate "5"
					// with discount "10", and "_300" gives a fixed price of 300. In "_300-10" the
					// discount is split off first and the fixed price 300 is then read from
					// "_300".
					String rate = currentReservOrder.params[3];
					// если есть дискотный договор
					if (rate.contains("-")) {
						String rstr[] = rate.split("-");
						mrate = rstr[0];
						String discount = rstr[1];
						taxometr.setDiscount(discount);
					} else {
						mrate = rate;
						taxometr.setDiscount(null);
					}

					if (rate.startsWith("_")) {
						Log.i("SKAT",
								"Устанавливаем фиксированная стоимость поездки на предварительном" + rate.substring(1));
						Integer price = Integer.parseInt(mrate.substring(1));
						taxometr.setFixRate(price);
					} else {
						taxometr.setRate(mrate);
					}
					taxometr.startTaxometr(false);
				}
			}

			@Override
			public void reservOrderOnPlace() throws RemoteException {
				// Promotes the reserve order to the current one in status 3 with the free-waiting
				// countdown and sends $ONPLACE for it. The reserve order is cleared afterwards in
				// every case, even when none was held.
				if (currentReservOrder != null) {
					currentOrder = currentReservOrder.params[0];
					order_controller.oid = currentReservOrder.params[0];
					currentStatus = 3;
					order_controller.status = 3;
					order_controller.setOnplace();
					order_controller.setSeconds(freeWaitTime * 60);
					order_controller.saveState();

					mSkatable.sendCommand(String.format("$ONPLACE;%s",
							currentReservOrder.params[0]));
				}
				currentReservOrder = null;
			}

			@Override
			public void resOrderMessageShowed() throws RemoteException {
				showResOrder = false;
			}

			@Override
			public void alert() throws RemoteException {
				// Without a fix the alert carries 0;0 in place of coordinates; otherwise it
				// carries longitude, then latitude.
				if (lastLocation == null) {
					mSkatable.sendCommand("$ALERT;0;0");
				} else {
					mSkatable.sendCommand(String.format("$ALERT;%f;%f",
							lastLocation.getLongitude(),
							lastLocation.getLatitude()));
				}
			}

			/**
			 * задаем логин и пароль авторизации
			 * 
			 * @param login
			 * @param pass
			 */
			@Override
			public void setAuthInfo(String login, String pass)
					throws RemoteException {
				Log.d("skat",
						"Устанавливаем логин и пароль: " + login);

				// Marking the login as set stops checkLogin from asking again. The credentials go
				// to the adapter before doConnect starts the attempt that uses them.
				loginIsSet=true;
				mSkatable.setAuthInfo(login, pass);
				doConnect();
			}


			@Override
			public void checkLogin() throws RemoteException {
				Log.d("skat","Запрос логина "+preferences.getBoolean("asklogin", false)+loginIsSet);
				// Asks every client for credentials only when the "asklogin" preference is on and
				// setAuthInfo has not been called in this service instance.
				if (preferences.getBoolean("asklogin", false)){
					if (!loginIsSet){
						Log.d("skat","Запрос логина");
						final int broadCastItems;
						try {
							broadCastItems = mUiCallbacks
									.beginBroadcast();
						} catch (Exception e) {
							return;
						}

						for (int i = 0; i < broadCastItems; ++i) {
							try {
								mUiCallbacks
										.getBroadcastItem(i)
										.askLogin();
							} catch (RemoteException e) {
								logError("caught RemoteException: "
										+ e.getMessage());
							}
						}
						mUiCallbacks.finishBroadcast();
					}
				}
			}



			@Override
			public String getChat() throws RemoteException {
				// The chat log is one string. Sent lines have the form "to > text" and received
				// lines "from < text", joined by newlines.
				return chat;
			}

			@Override
			public void sendSMS(String to, String msg)
					throws RemoteException {
				// No newline is added before the first line, so sending "hi" to 5 and then
				// receiving "ok" from 5 gives "5 > hi\n5 < ok".
				if (chat.length() != 0) {
					chat = chat + "\n" + to + " > " + msg;
				} else {
					chat = chat + to + " > " + msg;
				}
				mSkatable.sendCommand(String.format("$SMS;%s;%s", to, msg));

			}

			@Override
			public int getOrderTimer() throws RemoteException {

				// The sign tells the client which value it gets. With the countdown inactive it
				// returns tvalue; with it active it returns the negated seconds, so 120 seconds
				// left comes back as -120.
				if (!order_controller.timer_active) {
					return order_controller.tvalue;
				} else {
					return -order_controller.sec;
				}

			}

			@Override
			public void orderSyncRequest() throws RemoteException {
				Log.d("skat",
						"Запрос синхронизации заказа с activity");
				// Replays the saved order to a client that just opened, in separate broadcasts for
				// details, free waiting time, status and timer flags. A failed beginBroadcast at
				// any stage ends the sync there.
				if ((order_controller.oid == null)
						|| (order_controller.oid.equals(""))) {
					Log.d("skat",
							"Активного заказа нет, синхронизацию не выполняем");
					return;
				}

				Log.d("skat",
						"Сихронизируем заказ с активити. номер "
								+ order_controller.oid);

				int broadCastItems;
				try {
					broadCastItems = mUiCallbacks
							.beginBroadcast();
				} catch (Exception e) {
					Log.d("skat",
							"Уже идет рассылка. На заказе");
					return;
				}

				for (int i = 0; i < broadCastItems; ++i) {
					try {
						// When the street is unknown the raw source text from ORD stands in, and
						// missing house and destination parts become "".
						mUiCallbacks
								.getBroadcastItem(i)
								.orderDetails(
										order_controller.rate_id,
										(order_controller.src_street == null) ? order_controller.src
												: order_controller.src_street,
										(order_controller.src_house == null) ? ""
												: order_controller.src_house,
										(order_controller.dst_street == null) ? ""
												: order_controller.dst_street,
										(order_controller.dst_house == null) ? ""
												: order_controller.dst_house,
										order_controller.name,
										order_controller.comment,
										order_controller.srcLat,
										order_controller.srcLon,
										order_controller.dstLat,
										order_controller.dstLon);
					} catch (Exception e) {
						Log.d("skat",
								"details Order exc");

						logError("caught RemoteException: "
								+ e.getMessage());
					}
				}
				try {
					mUiCallbacks.finishBroadcast();
				} catch (Exception e) {

				}
				Log.d("skat",
						"Детали отправлены, анализируем тариф");
				String mrate;
				String rate = order_controller.rate_id;

				// Without a tariff id, the stages after the details (tariff, waiting time, status)
				// are skipped.
				if (rate == null) {
					Log.d("skat",
							"Тариф еще не установлен. не синхронизируем");
					return;
				}
				// если есть дискотный договор
				if (rate.contains("-")) {
					String rstr[] = rate.split("-");
					mrate = rstr[0];
					String discount = rstr[1];
					taxometr.setDiscount(discount);
				} else {
					mrate = rate;
					taxometr.setDiscount(null);
				}
				Log.d("skat", "Тариф " + mrate);
				if (mrate.startsWith("_")) {
					Log.d("skat",
							"Получена фиксированная стоимость поездки "
									+ mrate.substring(1));
					Integer price = Integer
							.parseInt(mrate.substring(1));

					taxometr.setFixRate(price);
				} else {
					taxometr.setRate(mrate);
				}

				order_controller.saveState();

				freeWaitTime = taxometr.getFreeWaitTime();
				try {
					broadCastItems = mUiCallbacks
							.beginBroadcast();
				} catch (Exception e) {
					return;
				}

				for (int i = 0; i < broadCastItems; ++i) {
					try {
						mUiCallbacks
								.getBroadcastItem(i)
								.setFreeWaitTime(freeWaitTime);
					} catch (RemoteException e) {
						logError("caught RemoteException: "
								+ e.getMessage());
					}
				}
				try {
					mUiCallbacks.finishBroadcast();
				} catch (Exception e) {

				}

				if (order_controller.status != null) { // сразу синхронизируем
														// статус заказа
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.orderChangeStatus(
											order_controller.status);
						} catch (RemoteException e) {
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}
					try {
						mUiCallbacks.finishBroadcast();
					} catch (Exception e) {

					}

					// Status 5 tells the client to show the arrival-time choice; statuses 3 and 11
					// hide the on-place button, and every other status shows it.
					boolean showTimeChoise = false;
					boolean showOnplace = true;
					if (order_controller.status == 5)
						showTimeChoise = true;
					if ((order_controller.status == 3)
							|| (order_controller.status == 11))
						showOnplace = false;

					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.setTimer(
											showTimeChoise,
											showOnplace,
											order_controller.timer_active,
											order_controller.sec,
											order_controller.show_reject,
											order_controller.show_notout);
						} catch (RemoteException e) {
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}
					try {
						mUiCallbacks.finishBroadcast();
					} catch (Exception e) {

					}
				}

			}
		};

	}

	/**
	 * Runs on the Timer thread every gps_interval seconds. It always reports a position,
	 * "$GPS;0;0" before the first fix, and while the meter runs on an active order it also sends a
	 * $TRACK point with the same coordinates.
	 */
	class GpsSenderTask extends TimerTask {

		@Override
		public void run() {
			if (lastLocation == null) {
				if (mSkatable != null) {
					mSkatable.sendCommand("$GPS;0;0");
				}
			} else {
				if (mSkatable != null) {
					mSkatable.sendCommand(String.format("$GPS;%f;%f",
							lastLocation.getLongitude(),
							lastLocation.getLatitude()));
				}
				if (currentOrder != null) {

					if (!currentOrder.equals("")) {
						if (tmIsActive) {

							if (mSkatable != null) {
								mSkatable.sendCommand(String
										.format("$TRACK;%s;%f;%f",
												currentOrder,
												lastLocation
														.getLongitude(),
												lastLocation
														.getLatitude()));
							}

						}
					}
				}
			}
		}

	}

	/**
	 * Local binder that returns this service object; onBind hands out the AIDL stub rather than
	 * this class.
	 */
	public class SkatBinder extends Binder {
		SkatService getService() {
			return SkatService.this;
		}
	}

	private void registerCommandListener() {

		// Every command goes through a chain of independent name checks. A return inside any
		// branch ends the handling of that command, including skipping any broadcast that branch
		// had not yet made.
		mCommandListener = new CommandListener() {

			@Override
			public void commandRecived(SkatCommand command) {
				// SID means the login succeeded. The backoff and the adapter's retry counter
				// reset, the session id is stored for later logins, and clients get
				// connectionDone. Pending downloads are then requested again, settings only while
				// "ping_timeout" is still empty, and queued completions are resent. With an active
				// order the server is asked for its status, which comes back as ORDSTATUS, and a
				// running meter resends its tariff.
				if (command.name.equals("SID")) { // Логин прошел, получили от
													// сервера идентификатор
					mSkatable.resetConnectCounter();
					mReconnectTimeout = RECONNECT_AFTER;
					mConnectionState = SKAT_CONNECTED;

					if (mSkatable.isReserv()) {
						mConnectionState = SKAT_CONNECTED_RESERV;
					}
					// Сохраняем идентификатор сессии
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("sid", command.params[0]);
					editor.commit(); // Applying changes

					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i)
									.connectionDone(mConnectionState);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();

					mConnected = true;
					if (mLoadRegions) {
						Log.d("skat",
								"Отсылаем запрос на список районов");
						mSkatable.sendCommand("$GETRGNS");
					}

					if (mLoadMsgTemplates) {
						Log.d("skat",
								"Отсылаем запрос на список шаблонов сообщений");
						mSkatable.sendCommand("$GETSMSTMPLTS");
					}

					if (mLoadRates) {
						Log.d("skat",
								"Отсылаем запрос на тарифы");
						mSkatable.sendCommand("$GETRTS");
					}

					if (mLoadOrderTimes) {
						mSkatable.sendCommand("$GETORDERTIMES");
					}

					if (mLoadRateRegions) {
						mSkatable.sendCommand("$GETRATEREGIONS");
					}

					// если настроек с сервера еще нет, запрашиваем их
					if (preferences.getString("ping_timeout", "").equals("")) {
						mSkatable.sendCommand("$GETSETTINGS");
					}
					mSkatable.sendCommand("$RGNS");

					mSkatable.sendCommand("$BLNC");

					// Пытаемся дослать недоставленные заказы
					orderCompliter.sendOrders();
					if (!currentOrder.equals("")) {
						mSkatable.sendCommand("$GETORDSTATUS;" + currentOrder);
						if (tmIsActive) {
							mSkatable.sendCommand(String.format("$CHRATE;%s;%s",
										currentOrder, taxometr.getCurrentRateId()));
						}
					}
				}

				// Rewrites the regions file in the "number,name" form that loadRegions reads. An
				// entry that already contains a comma is kept as is; otherwise its 1-based
				// position is prefixed, so ["North","5,South"] becomes "1,North" and "5,South". If
				// the write fails partway, the reload reads whatever lines exist.
				if (command.name.equals("RGNSLST")) { // получили список
														// регионов
					// Пишем файл с регионами
					BufferedOutputStream regWrite = null;
					try {
						regWrite = new BufferedOutputStream(openFileOutput("regions",Context.MODE_PRIVATE));
						int i=0;
						for (i = 0; i < command.params.length; i++) {
							String l;
							if (command.params[i].contains(","))
								l = String.format("%s\n", command.params[i]);
							else
								l = String.format("%s,%s\n", i + 1,
										command.params[i]);

							Log.d("skat", "write line " + l);
							regWrite.write(l.getBytes("UTF-8"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (regWrite != null) {
								regWrite.close();
							}
						} catch (Exception e) {
						}
					}
					// перезагружаем регионы
					loadRegions();

					final int broadCastItems = mUiCallbacks
							.beginBroadcast();
					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i)
									.regionsUpdates();
						} catch (RemoteException e) {
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}
					mUiCallbacks.finishBroadcast();

				}

				/**
				 * получили новый заказ
				 */
				if (command.name.equals("ORD")) {
					Log.d("skat",
							"Поступил заказ с сервера");
					regPosition = null;
					regRegion = null;
					currentOrder = command.params[0];
					
					String comment = "";
					String name = "";
					
					
					if (command.params.length > 4) {
						name = command.params[4];
					}
					if (command.params.length > 5) {
						comment = command.params[5];
					}

					mSkatable.sendCommand("$RCV;" + currentOrder);
					soundPlayer.playSingle(R.raw.order);
					currentPage = 11;
					currentStatus = 5;

					order_controller.reset();

					order_controller.oid = command.params[0];
					order_controller.name = name;
					order_controller.comment = comment;
					order_controller.region_id = command.params[1];
					order_controller.src = command.params[3];
					order_controller.currentPage = 11;
					order_controller.status = 5;
					order_controller.rate_id = command.params[2];
					order_controller.show_reject = true;
					order_controller.show_notout = false;

					// The "timeselect_timeout" preference, default "15", goes to setSeconds as is.
					// This countdown runs while the driver chooses an arrival time.
					order_controller
							.setSeconds(Integer.parseInt(preferences
									.getString(
											"timeselect_timeout",
											"15")));
					order_controller.startDown();
					order_controller.resetOnplace();
					order_controller.saveState();

					Intent oaintent = new Intent(getBaseContext(),
							MainActivity.class);

					// открываем главное активити

					oaintent.setAction(android.content.Intent.ACTION_VIEW);
					// A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required to
					// start an activity from here; REORDER_TO_FRONT brings an existing
					// MainActivity forward instead of stacking a new one.
					oaintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					Log.d("skat",
							"Запускаем активити");
					
					startActivity(oaintent);
					
					Log.d("skat","Устанавливаем интент для broadcast");
					// Keeps the order summary in bintent, so that updateOrder can rebroadcast it
					// to screens that open later while the status is still 5.
					bintent.putExtra("src",command.params[3]);
					bintent.putExtra("rate",command.params[2]);
					bintent.putExtra("name",name);
					bintent.putExtra("comment",comment);
					// посылаем сообщение всем активити заказа
					int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						Log.d("skat",
								"Уже идет рассылка. На заказе");
						// Returning here when another broadcast is in progress also skips the
						// meter reset and the tariff setup below.
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.newOrder(
											command.params[2],
											
											name,
											command.params[3], comment);

						} catch (RemoteException e) {
							Log.e("skat", "new Order exc");
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}
					mUiCallbacks.finishBroadcast();

					
					taxometr.resetTaxometr();

					String mrate;

					String rate = command.params[2];
					// если есть дискотный договор
					if (rate.contains("-")) {
						String rstr[] = rate.split("-");
						mrate = rstr[0];
						String discount = rstr[1];
						taxometr.setDiscount(discount);
					} else {
						mrate = rate;
						taxometr.setDiscount(null);
					}
					Log.d("skat", "Тариф " + mrate);
					if (mrate.startsWith("_")) {
						Log.d("skat",
								"Получена фиксированная стоимость поездки "
										+ mrate.substring(1));
						Integer price = Integer
								.parseInt(mrate.substring(1));
						taxometr.setFixRate(price);
					} else {
						taxometr.setRate(mrate);
					}
					freeWaitTime = taxometr.getFreeWaitTime();
					order_controller.saveState();
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.setFreeWaitTime(freeWaitTime);
						} catch (RemoteException e) {
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}
					mUiCallbacks.finishBroadcast();
				}
				if (command.name.equals("ORDDETAILS")) {
					Log.d("skat",
							"Поступили детали заказа");
					// Details are applied only when their id matches the active order. params[1]
					// is the tariff, [2] to [5] are the pickup street and house and the
					// destination street and house, [6] and [7] are the optional name and comment,
					// and [8] to [11] are the coordinates.
					if (!currentOrder.equals(command.params[0])) {
						Log.d("skat",
								"Выполняется другой заказ, игнорируем");
						return;
					}

					String comment = "";
					String name = "";
					if (command.params.length > 6) {
						name = command.params[6];
					}
					if (command.params.length > 7) {
						comment = command.params[7];
					}
					order_controller.name = name;
					order_controller.comment = comment;
					order_controller.src_street = command.params[2];
					order_controller.src_house = command.params[3];
					
					order_controller.dst_street = command.params[4];
					order_controller.dst_house = command.params[5];
					order_controller.rate_id = command.params[1];
					// Coordinates are read in pairs. Without them, 0.0 is stored, which clients
					// receive unchanged.
					if (command.params.length > 8) {
						order_controller.srcLat = Double
								.parseDouble(command.params[8]);
						order_controller.srcLon = Double
								.parseDouble(command.params[9]);
					} else {
						order_controller.srcLat = 0.0;
						order_controller.srcLon = 0.0;
					}
					if (command.params.length > 10) {
						order_controller.dstLat = Double
								.parseDouble(command.params[10]);
						order_controller.dstLon = Double
								.parseDouble(command.params[11]);
					} else {
						order_controller.dstLat = 0.0;
						order_controller.dstLon = 0.0;
					}
					order_controller.saveState();

					Log.d("skat",
							"Отправляем детали в активити");
					// посылаем сообщение всем активити заказа
					int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						Log.d("skat",
								"Уже идет рассылка. На заказе");
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.orderDetails(
											command.params[1],
											command.params[2],
											command.params[3],
											command.params[4],
											command.params[5], name,
											comment, order_controller
													.srcLat,
											order_controller
													.srcLon,
											order_controller
													.dstLat,
											order_controller.dstLon);
						} catch (Exception e) {
							Log.d("skat",
									"details Order exc");

							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}
					mUiCallbacks.finishBroadcast();
					Log.d("skat",
							"Детали отправлены, анализируем тариф");
					String mrate;
					String rate = command.params[1];
					// если есть дискотный договор
					if (rate.contains("-")) {
						String rstr[] = rate.split("-");
						mrate = rstr[0];
						String discount = rstr[1];
						taxometr.setDiscount(discount);
					} else {
						mrate = rate;
						taxometr.setDiscount(null);
					}
					Log.d("skat", "Тариф " + mrate);
					// A fixed price is always applied. A per-km tariff replaces the current one
					// only while the meter is idle, so a fare already running keeps the rate it
					// started with.
					if (mrate.startsWith("_")) {
						Log.d("skat",
								"Получена фиксированная стоимость поездки "
										+ mrate.substring(1));
						Integer price = Integer
								.parseInt(mrate.substring(1));

						taxometr.setFixRate(price);
					} else {
						if (tmIsActive) {
							Log.d("skat",
									"Таксометр уже запущен, тариф не меняем");
						} else {
							taxometr.setRate(mrate);
						}
					}

					order_controller.saveState();

					freeWaitTime = taxometr.getFreeWaitTime();
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.setFreeWaitTime(freeWaitTime);
						} catch (RemoteException e) {
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}
					mUiCallbacks.finishBroadcast();
				}

				/*
				Если статус от сервера отличается от того, что на клиенте - клиент выставляет у себя серверный статус.
				Если клиент получает от сервера прошлый статус, хотя уже отправил подтверждение или сообщение о подъезде, клиент дублирует сообщение.
				*/
				if (command.name.equals("ORDST")) {
					// params[1] is the status, and it is stored without checking params[0] against
					// the current order. Statuses 10 and 11 start the countdown with a confirm
					// sound, and 11 first sets it to the free waiting time and marks the
					// controller on place. Any status above 90 except 100 removes the order: 95
					// clears it and stops the meter, while 100 does not.
					Integer status = Integer.parseInt(command.params[1]);
					
					currentStatus = status;
					order_controller.status = status;
					
					//Если подтвержден заказ
					if ((status==10)||(status==11)){
						
						//Водитель на месте
						if (status==11){
							order_controller.setSeconds(freeWaitTime * 60);
							order_controller.setOnplace();
						}
						
						//Запускаем таймер ожидания
						order_controller.startDown();
						
						soundPlayer.playSingle(R.raw.confirm);
						
						
					}
					
					//Статус больше 90 (кроме 100) - заказ снят
					if ((status > 90)&&(status!=100)){
						
						currentOrder = "";
						order_controller.oid = "";
						order_controller.saveState();
						currentPage = 1;
						soundPlayer.playSingle(R.raw.cancel);
						//останавливаем таксометр
						taxometr.stopTaxometr();

						// If the removed order is the held reserve order, it is dropped and
						// clients get reservOrderCancel.
						if (currentReservOrder != null) {
							if (currentReservOrder.params[0].equals(command.params[0])) {
								//Предварительный заказ отменен
								currentReservOrder = null;
								try {
									final int broadCastItems = mUiCallbacks.beginBroadcast();

									for (int i = 0; i < broadCastItems; ++i) {
										try {
											mUiCallbacks
													.getBroadcastItem(i).reservOrderCancel();
										} catch (RemoteException e) {
											logError("caught RemoteException: "
													+ e.getMessage());
										}
									}
									mUiCallbacks.finishBroadcast();
								} catch (Exception e) {
									Log.d("skat","erron on reserv order cancel");
								}
							}
						}


					}

					order_controller.saveState();

					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i)
									.orderChangeStatus(status);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();

				}

				/**
				 * Запрос состояния завершения заказов
				 */
				if (command.name.equals("ORDSTATUS")) {
					// Reply to the $GETORDSTATUS sent after login, used to reconcile local and
					// server status. A status above 90 other than 100 clears the order. If the
					// server lags behind a step already sent, that step is sent again: local 2
					// against server 1 or 5 resends $CFRM, local 3 against 10 resends $ONPLACE,
					// and local 4 against anything else resends status 4. Any other difference
					// adopts the server's value and tells clients.
					Integer status = Integer.parseInt(command.params[1]);
					Log.d("skat", "Получен статус заказа "
							+ status
							+ " текущий статус "
							+ currentStatus);
					if ((status > 90)&&(status!=100)) {
						currentOrder = "";
						soundPlayer.playSingle(R.raw.cancel);
						order_controller.oid = "";
						order_controller.saveState();
						currentPage = 1;
					}

					if (((currentStatus == 2) && (status == 1)) || ((currentStatus == 2) && (status == 5))) {
						// Дублируем сообщение подтверждения
						Log.d("skat",
								"Дублируем сообщение подтверждения");

						// Resends the stored arrival time, for example "$CFRM;123;7" for
						// currentOrderTime 7.
						mSkatable.sendCommand("$CFRM;" + currentOrder + ";" + String.valueOf(currentOrderTime));

					} else if ((currentStatus == 3) && (status == 10)) {
						// Дублиурем сообщение о подъезде на заказ
						Log.d("skat",
								"Дублируем сообщение подъезда на заказ");
						mSkatable.sendCommand("$ONPLACE;" + currentOrder);
					}else if ((currentStatus == 4) && (status != 4)) { 
						Log.d("skat", "send 4 status to server");
						mSkatable.sendCommand("$ORDST;" + currentOrder + ";4");
					} else if (status != currentStatus) {
						Log.d("skat",
								"Статус изменился за время отсутствия связи");
						currentStatus = status;
						order_controller.status = status;
						order_controller.saveState();
						final int broadCastItems = mUiCallbacks
								.beginBroadcast();

						for (int i = 0; i < broadCastItems; ++i) {
							try {
								mUiCallbacks.getBroadcastItem(i)
										.orderChangeStatus(status);
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of
								// removing
								// the dead object for us.
								logError("caught RemoteException: "
										+ e.getMessage());
							}
						}

						mUiCallbacks.finishBroadcast();
					}

				}

				if (command.name.equals("CMPLTOK")) {
					// The server confirmed a completion, so orderCompliter stops resending that
					// order on later logins.
					orderCompliter.delOrder(command.params[0]);
				}

				if (command.name.equals("RGN")) { // сообщение о новых машинах в
													// стоянке

					try {
						// params are region number, car count and free-order count. For a region
						// missing from the map the handler returns without notifying clients; a
						// parse error is only logged, and the broadcast still follows.
						RegionItem ri = regions.get(Integer
								.parseInt(command.params[0]));
						if (ri == null) {
							Log.d("skat",
									"Такова района нет в списке");
							return;
						}
						ri.setCars(Integer.parseInt(command.params[1]));
						ri.setFreeOrders(Integer
								.parseInt(command.params[2]));

					} catch (Exception e) {
						e.printStackTrace();
					}

					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i)
									.newRegionState(
											Integer.parseInt(command.params[0]),
											Integer.parseInt(command.params[1]),
											Integer.parseInt(command.params[2]));
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				/**
				 * Позиция изменилась
				 */
				if (command.name.equals("POS")) {
					// Stores the queue region and position so getRegPosition can replay them, then
					// pushes them to clients.
					regRegion = Integer.parseInt(command.params[0]);
					regPosition = Integer.parseInt(command.params[1]);

					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.positionChange(
											Integer.parseInt(command.params[0]),
											Integer.parseInt(command.params[1]));
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();

				}

				/**
				 * Снятие с регистрации
				 */
				if (command.name.equals("UNREG")) {
					// Registration was dropped on the server. The stored position is cleared and a
					// sound marks the event.
					Log.d("skat", "Снятие с регистрации");
					regRegion = null;
					regPosition = null;
					soundPlayer.playSingle(R.raw.purr); // сигнал о снятии
					// с регистрации
					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i).unregister();
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();

				}

				// Incoming chat message: params[0] is the sender and params[1] the text. Receipt
				// is acknowledged with $SMSOK before the line is added to the chat log and shown.
				if (command.name.equals("SMS")) { // Пришло сообщение чата
					// высвечиваем его испольователю
					mSkatable.sendCommand("$SMSOK");

					if (chat.length() != 0) {
						chat = chat + "\n" + command.params[0] + " < "
								+ command.params[1];
					} else {
						chat = command.params[0] + " < " + command.params[1];
					}

					final int broadCastItems = mUiCallbacks
							.beginBroadcast();
					playSound(R.raw.sms);
					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i).newMessage(
									command.params[0], command.params[1]);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}

					}

					mUiCallbacks.finishBroadcast();

				}

				if (command.name.equals("SMSOK")) { // Сообщение доставлено
					// уведомляем клиентов о доставке
					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							// Delivery confirmations reach clients as a message from sender "0"
							// with fixed text.
							mUiCallbacks.getBroadcastItem(i).newMessage("0",
									"Сообщение доставлено");
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();

				}

				if (command.name.equals("ERR")) {
					// Came some error
					if (command.params[0].equals("notlogin")) {
						Log.d("skat",
								"нет авторизации");
						return;
					}
					if (command.params[0].equals("sessionerror")) {
						Log.d("skat",
								"Ошибка сессии");
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("sid", "");
						editor.commit();
						mSkatable.sendLogin();
						return;
					}
					if (command.params[0].equals("badcommand")) {
						return;
					}

					final int broadCastItems = mUiCallbacks
							.beginBroadcast();
					playSound(R.raw.sms);
					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i)
									.newError(command.params[1]);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();

				}

				// списки заказов другим водителям
				if (command.name.equals("FO")) {
					// params[0] and params[1] are passed as integers, and params[2] to [5] are
					// joined by newlines into one text. For example ["7","2","a","b"] gives
					// freeOrder(7, 2, "a\nb").
					String input = command.params[2];
					if (command.params.length > 3) {
						input = input + "\n" + command.params[3];
					}
					if (command.params.length > 4) {
						input = input + "\n" + command.params[4];
					}
					if (command.params.length > 5) {
						input = input + "\n" + command.params[5];

					}
					Log.d("skat", "input fo: " + input);
					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.freeOrder(
											Integer.parseInt(command.params[0]),
											Integer.parseInt(command.params[1]),
											input);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				if (command.name.equals("CARS")) {
					// params[0] is skipped and every later entry is a car; a command with only
					// that first entry sends nothing.
					if (command.params.length == 1) {
						return;
					}
					ArrayList<String> cars = new ArrayList<String>();
					for (int i = 1; i < command.params.length; i++) {
						cars.add(command.params[i]);
					}
					Log.d("skat",
							"CARLS cars " + cars.toString());
					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i)
									.carListReciev(cars);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				if (command.name.equals("BLNC")) {
					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i).balanceChange(
									command.params[0]);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				// Stores the message templates one per line in the private file "msg_templates",
				// then tells clients to reread it.
				if (command.name.equals("SMSTMPLTS")) { // Пписывает файл с
														// шаблонами
					BufferedOutputStream regWrite = null;
					try {
						regWrite = new BufferedOutputStream(openFileOutput("msg_templates",Context.MODE_PRIVATE));

						for (int i = 0; i < command.params.length; i++) {
							String l = String
									.format("%s\n", command.params[i]);
							regWrite.write(l.getBytes("UTF-8"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (regWrite != null) {
								regWrite.close();
							}
						} catch (Exception e) {
						}
					}

					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i)
									.messagesUpdates();
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				if (command.name.equals("ORDERTIMES")) { // Пишем файл с
															// временами
					BufferedOutputStream regWrite = null;
					try {
						regWrite = new BufferedOutputStream(openFileOutput("ordertimes",Context.MODE_PRIVATE));

						// Only params[0] is written, with no trailing newline; the rest of the
						// command is ignored.
						regWrite.write(command.params[0].getBytes("UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (regWrite != null) {
								regWrite.close();
							}
						} catch (Exception e) {
						}
					}

					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i)
									.orderTimesUpdates();
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				/**
				 * Число свободных заказов в регионе
				 */
				if (command.name.equals("F")) {
					// Updates a region's free-order count. A sound plays only when the count rose
					// and the meter is idle, so a drop or an unchanged count is silent. An unknown
					// region throws inside the try, which is caught, and the count is still
					// broadcast.
					try {
						RegionItem ri = regions.get(Integer
								.parseInt(command.params[0]));
						Integer fc = Integer
								.parseInt(command.params[1]);

						// заказы прибавились
						if (fc > ri.getFreeOrders()) {
							// проигрываем звуковой сигнал
							if (!tmIsActive) {
								soundPlayer.playSingle(R.raw.free);
							}
						}
						ri.setFreeOrders(fc);

					} catch (Exception e) {
						e.printStackTrace();
					}

					final int broadCastItems = mUiCallbacks
							.beginBroadcast();

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.freeOrdersCountChange(
											Integer.parseInt(command.params[0]),
											Integer.parseInt(command.params[1]));
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();

				}

				if (command.name.equals("RESORDS")) {
					// The count is always stored, but the sound plays only when it grew, for
					// example from 2 to 3 and not from 3 to 2.
					int newC = Integer.parseInt(command.params[0]);
					if (newC > resOrdersCount) {
						// пришел новый заказ.
						playSound(R.raw.reserv);
					}
					resOrdersCount = newC;

					final int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i)
									.reservOrderCountChange(resOrdersCount);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of
							// removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}
					mUiCallbacks.finishBroadcast();
				}

				/**
				 * Индивидуальное сообщение о резервном заказе, когда он только
				 * появляется
				 */
				if (command.name.equals("RO")) {
					// params[0] is the order id, [1] the time, [3] and [4] are passed as they are,
					// and [5] and [7] are optional destination and comment. The joined input text
					// is only logged.
					String rtime = command.params[1];
					String input = rtime + "\n" + command.params[4];
					if (command.params.length > 6) {
						input = input + "\n" + command.params[6];
					}
					Log.d("skat", "input ro: " + input);

					String dst = "";
					if (command.params.length > 5) {
						dst = command.params[5];
					}
					String comment = "";
					if (command.params.length > 7) {
						comment = command.params[7];
					}

					final int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.reservOrderItemGet(
											Integer.parseInt(command.params[0]),
											rtime, command.params[3],
											command.params[4], dst,
											comment);
						} catch (RemoteException e) {
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}
					mUiCallbacks.finishBroadcast();
				}

				/**
				 * Пришло полное описание резервного заказа, который мы взяли
				 * или который нам подан на клиента
				 */
				if (command.name.equals("RESORD")) {

					// The flag is set before the duplicate check, so a repeated RESORD for the
					// held order marks its message as unseen again but sends nothing. A new id
					// replaces the held reserve order and is announced to every client.
					showResOrder = true;
					if (currentReservOrder != null) {
						Log.d("skat",
								"Текущий предварительный заказ "
										+ currentReservOrder.params[0]);
						if (currentReservOrder.params[0]
								.equals(command.params[0])) {
							Log.d("skat",
									"Предварительный заказ уже принят");
							return;
						}
					}
					currentReservOrder = command;
					Log.d("skat",
							"получен предварительный заказ "
									+ command.params[0]);

					String name = "";
					if (command.params.length > 5) {
						name = command.params[5];
					}

					String comment = "";
					if (command.params.length > 6) {
						comment = command.params[6];
					}

					// уведомляем все построечники

					final int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks
									.getBroadcastItem(i)
									.newReservOrder(
											command.params[0],
											command.params[1],
											command.params[4],
											name,
											comment,
											showResOrder);
						} catch (RemoteException e) {

							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				// полученны тарифы
				if (command.name.equals("RTS")) {
					// Пишем файл с тарифами
					BufferedOutputStream regWrite = null;
					try {
						// params[0] is kept as the tariff timestamp; the catch covers a command
						// with no parameters.
						ratetimestamp=command.params[0];
					} catch (Exception e1) {
					}
					
					// Every parameter, the timestamp included, is written one per line into
					// "rates", which taxometr.loadRates reads back right after.
					try {
						regWrite = new BufferedOutputStream(openFileOutput("rates",Context.MODE_PRIVATE));

						for (int i = 0; i < command.params.length; i++) {
							String l = String
									.format("%s\n", command.params[i]);
							regWrite.write(l.getBytes("UTF-8"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (regWrite != null) {
								regWrite.close();
							}
						} catch (Exception e) {
						}
					}
					// перезагружаем тарифы
					taxometr.loadRates();

					final int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i).rateUpdates();
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of
							// removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				if (command.name.equals("RATEREGIONS")) {
					// Пишем файл с дискотными регионами
					BufferedOutputStream regWrite = null;
					Log.d("skat","recive rateregions^ "+command.params.length);
					try {
						// With no parameters, or a single empty one, "none" is written first. The
						// loop still writes each parameter with a newline, so [""] gives "none\n"
						// and an empty list gives "none". Clients are then told through
						// rateUpdates.
						regWrite = new BufferedOutputStream(openFileOutput("rateregions",Context.MODE_PRIVATE));
						
						if (command.params.length==0){
							Log.d("skat","Пишем пустой файл в rateregions");
							regWrite.write("none".getBytes("UTF-8"));
							
						}
						if (command.params.length==1){
							if (command.params[0].equals("")){
								Log.d("skat","Пишем пустой файл в rateregions");
								regWrite.write("none".getBytes("UTF-8"));
							}
						}
						
						for (int i = 0; i < command.params.length; i++) {
							Log.d("skat","rateregion write line '"+command.params[i]+"'");
							String l = String
									.format("%s\n", command.params[i]);
							regWrite.write(l.getBytes("UTF-8"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (regWrite != null) {
								regWrite.close();
							}
						} catch (Exception e) {
						}
					}

					final int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i).rateUpdates();
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of
							// removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				// сообщение о начале бана
				if (command.name.equals("BAN")) {

					// params[0] is parsed as an integer and passed unchanged to StartBan.
					int bs = Integer.parseInt(command.params[0]);

					final int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i).StartBan(bs);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of
							// removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				// сообщение о конце бана
				if (command.name.equals("UNBAN")) {

					final int broadCastItems;
					try {
						broadCastItems = mUiCallbacks
								.beginBroadcast();
					} catch (Exception e) {
						return;
					}

					for (int i = 0; i < broadCastItems; ++i) {
						try {
							mUiCallbacks.getBroadcastItem(i).EndBan();
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of
							// removing
							// the dead object for us.
							logError("caught RemoteException: "
									+ e.getMessage());
						}
					}

					mUiCallbacks.finishBroadcast();
				}

				/**
				 * сохоряем настройки сервера
				 */
				if (command.name.equals("SETTINGS")) {
					// Each parameter is "key=value" and is stored as a string preference, for
					// example "ping_timeout=30". A parameter without "=" throws at p[1] and stops
					// the remaining entries, and "a=b=c" stores "b". Keys containing "Server" or
					// "Port" also trigger the preference listener, which clears the sid.
					SharedPreferences.Editor editor = preferences.edit();

					try {
						for (String param : command.params) {
							String p[] = param.split("=");
							Log.d("skat",
									String.format(
											"Записываем параметр: %s (%s,%s)",
											param, p[0], p[1]));
							editor.putString(p[0], p[1]);
							editor.commit();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				
				/**
				 * Поступил самостоятельный заказ
				 */
				if (command.name.equals("DORD")) {
					// The server's id for a self-started order. It becomes the current order,
					// queue registration is cleared, and directOrderManager is notified.
					regPosition = null;
					regRegion = null;
					currentOrder = command.params[0];
					order_controller.oid = command.params[0];
					order_controller.saveState();
					
					directOrderManager.onRegistred();
				}

			}
		};

		// Registers on the adapter created in onCreate. Each call to onStart adds another listener
		// object this way.
		mSkatable.registerCommandListener(mCommandListener);
	}

	private void registerConnectionListener() {

		mConnectionListener = new ConnectionListener() {

			@Override
			public void connectionClosed() {
				// Runs on the main looper. Queue registration is cleared and clients get
				// connectionLost followed by unregister.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						regPosition = null;
						regRegion = null;
						soundPlayer.playSingle(R.raw.purr); // сигнал о снятии
															// с регистрации
						// Уведомление клиентов о том, что сейчас
						// разорвано
						// соединение
						final int broadCastItems;
						try {
							broadCastItems = mUiCallbacks
									.beginBroadcast();
						} catch (Exception e) {
							return;
						}

						for (int i = 0; i < broadCastItems; ++i) {
							try {
								mUiCallbacks.getBroadcastItem(i)
										.connectionLost();
								mUiCallbacks.getBroadcastItem(i)
										.unregister();
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of
								// removing
								// the dead object for us.
								logError("caught RemoteException: "
										+ e.getMessage());
							}
						}

						mUiCallbacks.finishBroadcast();
					}
				});

				// Переподключаемся через mReconnectTimeout секунд
				mMainHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							if (mSkatable != null) {
								mSkatable.doConnect();
							}
						} catch (SkatException e) {
							e.printStackTrace();
							connectionFailed(e.getLocalizedMessage());
						}

					}

				}, mReconnectTimeout * 1000);

			}
			
			@Override
			public void connectionClosedOnError(Exception e) {
				// Same cleanup as connectionClosed, except that clients get connectionInit instead
				// of connectionLost. The retry is scheduled from inside the posted runnable, so
				// its delay counts from when that runnable runs.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.i("skat",
								"Соединение закрыто с ошибкой");
						regPosition = null;
						regRegion = null;
						soundPlayer.playSingle(R.raw.purr); // сигнал о снятии
															// с регистрации
						// Уведомление клиентов о том, что сейчас
						// разорвано
						// соединение
						final int broadCastItems;
						try {
							broadCastItems = mUiCallbacks
									.beginBroadcast();
						} catch (Exception e1) {
							return;
						}

						for (int i = 0; i < broadCastItems; ++i) {
							try {
								mUiCallbacks.getBroadcastItem(i)
										.connectionInit();
								mUiCallbacks.getBroadcastItem(i)
										.unregister();
							} catch (Exception e1) {
								// The RemoteCallbackList will take care of
								// removing
								// the dead object for us.
								logError("caught RemoteException: "
										+ e1.getMessage());
							}
						}

						try {
							mUiCallbacks.finishBroadcast();
						} catch (Exception e1) {

						}
						Log.d("skat",
								"Переподключаемся через "+mReconnectTimeout+" сек");
						mMainHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									if (mSkatable != null) {
										mSkatable.doConnect();
									}
								} catch (SkatException e) {
									e.printStackTrace();
									connectionFailed(e.getLocalizedMessage());
								}

							}

						}, mReconnectTimeout * 1000);
					}
				});
			}

			@Override
			public void reconnectingIn(int seconds) {
				// Only tells clients that a connection is being set up; the seconds value is not
				// passed on.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						final int broadCastItems;
						try {
							broadCastItems = mUiCallbacks
									.beginBroadcast();
						} catch (Exception e) {
							return;
						}

						for (int i = 0; i < broadCastItems; ++i) {
							try {
								mUiCallbacks.getBroadcastItem(i)
										.connectionInit();
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of
								// removing
								// the dead object for us.
								logError("caught RemoteException: "
										+ e.getMessage());
							}
						}

						mUiCallbacks.finishBroadcast();
					}
				});

			}
			
			@Override
			public void reconnectionSuccessful() {
				// Reports the current mConnectionState to clients, which the SID handler may
				// already have updated.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						final int broadCastItems;
						try {
							broadCastItems = mUiCallbacks.beginBroadcast();
						} catch (Exception e) {
							return;
						}
						for (int i = 0; i < broadCastItems; ++i) {
							try {
								mUiCallbacks.getBroadcastItem(i).connectionDone(mConnectionState);
							} catch (Exception e) {
								logError("caught RemoteException: "+ e.getMessage());
							}
						}

						try {
							mUiCallbacks.finishBroadcast();
						} catch (Exception e) {
						}
					}
				});
				

			}

			@Override
			public void reconnectionFailed(Exception e) {

			}
		};
		mSkatable.registerConnectionListener(mConnectionListener);
	}

	@Override
	public void onLocationChanged(Location currentLocation) {
		// A null fix is only logged, and the previous location is kept. Otherwise the location and
		// its time are stored for the GPS timer, alerts and fix checks, and the meter gets the
		// point only while it runs.
		if (currentLocation == null) {
			Log.d("skat",
					"Пустая координата");
		} else {
			lastLocation = currentLocation;
			mLastLocationMillis = SystemClock.elapsedRealtime();
			if (tmIsActive) {
				taxometr.processCoords(currentLocation);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			break;

		case GpsStatus.GPS_EVENT_STOPPED:
			break;

		case GpsStatus.GPS_EVENT_FIRST_FIX:
			hasGPSFix = true;
			break;

		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// A fix counts as current when the last location is under 5000 ms old. A fix at 10000
			// ms gives true at 13000 ms (3000 ms) and false at 16000 ms (6000 ms). STARTED and
			// STOPPED leave the value unchanged, but the meter is told the current value after
			// every event.
			if (SystemClock.elapsedRealtime() - mLastLocationMillis < 5000) {
				hasGPSFix = true;
			} else {
				hasGPSFix = false;
			}
			break;
		}
		taxometr.setFixMode(hasGPSFix);
	}

	public void rateChanged(String rateName, String kmCost, String standCost) {
		// recive new rate from taximer.

		try {
			// Relays the meter's tariff name and costs to every client. The outer catch absorbs
			// the exception beginBroadcast throws while another broadcast is open.
			final int broadCastItems = mUiCallbacks.beginBroadcast();

			for (int i = 0; i < broadCastItems; ++i) {
				try {
					mUiCallbacks.getBroadcastItem(i).rateChanged(rateName,
							kmCost, standCost);
				} catch (Exception e) {

					logError("caught RemoteException: " + e.getMessage());
				}
			}
			mUiCallbacks.finishBroadcast();
		} catch (Exception e) {
			// избегаем краша, если пользователь закрыл активити
		}

	}

	/**
	 * Relays the final price and discount label to clients and returns silently when a broadcast
	 * is already in progress.
	 */
	public void taxometrStoped(long price, String discountLabel) {
		final int broadCastItems;
		try {
			broadCastItems = mUiCallbacks.beginBroadcast();
		} catch (Exception e) {
			return;
		}

		for (int i = 0; i < broadCastItems; ++i) {
			try {
				mUiCallbacks.getBroadcastItem(i).taxometrStoped(price,
						discountLabel);
			} catch (RemoteException e) {

				logError("caught RemoteException: " + e.getMessage());
			}
		}
		mUiCallbacks.finishBroadcast();

	}

	/**
	 * Relays each meter tick (mode, distance, price, times, speed, waiting left) to clients and
	 * skips the tick when a broadcast is already open.
	 */
	public void taxometrUpdate(boolean moveMode, float dist, long price,
			int standTime, int stopTime, String discountLabel, float speed,
			int waitLeft) {
		final int broadCastItems;
		try {
			broadCastItems = mUiCallbacks.beginBroadcast();
		} catch (Exception e) {
			return;
		}

		for (int i = 0; i < broadCastItems; ++i) {
			try {
				mUiCallbacks.getBroadcastItem(i).taxometrUpdate(moveMode,
						dist, price, standTime, stopTime, discountLabel,
						speed, waitLeft);
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
				logError("caught RemoteException: " + e.getMessage());
			}
		}

		mUiCallbacks.finishBroadcast();
	}

	/**
	 * Lets other classes send a command; the text is dropped while there is no adapter.
	 */
	public void sendCommand(String command) {
		if (mSkatable != null) {
			mSkatable.sendCommand(command);
		}
	}

	/**
	 * синхронизация заказа при открытии активити
	 */
	private void updateOrder() {

		// Only status 5 resends the order broadcast, using the extras from the last ORD; every
		// other status, or none, sends nothing.
		if (currentStatus != null) {

			if (currentStatus == 5) {
				Log.d("skat",
						"Отправляем заказ в активити");

				sendBroadcast(bintent);
			}

		}
	}

	/**
	 * Same rule as the stub's clientNotOut, but it first returns when the meter already runs, so
	 * waiting mode never restarts a running fare.
	 */
	public void clientNotOut() {
		Log.d("skat", "client not out. order: "
				+ currentOrder + " status: " + currentStatus);
		if ((currentOrder != null) && (currentStatus != null)) {
			if (tmIsActive) {
				Log.d("skat",
						"Таксометр уже запущен, игнорируем");
				return;
			}else{
				if (!currentOrder.equals("")){
					if (currentStatus != 4){
						if (currentStatus != 10){
							if (currentStatus == 11){
								Log.d("skat",
										"Запускаем режим ожидания");
								if (mSkatable != null) {
									mSkatable.sendCommand(String
											.format("$ORDST;%s;7",
													currentOrder));
								}
								taxometr.startTaxometr(true);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Reports a tariff id chosen outside the stub and sends nothing while no order is active.
	 */
	public void sendRate(String rid) {
		if (!currentOrder.equals("")) {
			mSkatable.sendCommand(String
					.format("$CHRATE;%s;%s", currentOrder,
							rid));
		}
	}
}
