/*
 * Runs the main screen of the taxi client as a ViewFlipper of numbered pages, driven by a bound
 * background service that holds the real order, taxometer and connection state. onResume binds the
 * service, registers the order broadcast receiver and starts GPS listening, and onPause undoes all
 * three. Once the binding connects, the adapters are built and a callback stub is registered with
 * the service. Cached files for regions, order times and message templates are then loaded, and
 * the service is asked to fetch any that fail. Service callbacks arrive on binder threads and are
 * posted to mainHandler before touching views, while button handlers forward driver actions as
 * service calls or "$"-prefixed command strings.
 */
package infinity.skat.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EncodingUtils;

public class MainActivity extends Activity implements LocationListener, GpsStatus.Listener 
{
	/**
	 * The page container; every navigation goes through setDisplayedChild on it, with pages
	 * addressed by child index.
	 */
	private ViewFlipper vf;	
	/**
	 * Created with the activity on the UI thread, so Runnables posted here by the service
	 * callbacks run where views may be touched.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Maps a displayed page index to the page the back key returns to, where -1 means onBack
	 * reports the key as not handled; loadFace fills it and several handlers overwrite the entries
	 * for pages 4 and 10 at runtime.
	 */
	private Map<Integer,Integer> backMapping;
	/**
	 * Maps a row position in the free-orders list to the order id the service sent for that row;
	 * it must be cleared together with freeOrdersAdapter so that positions stay aligned.
	 */
	private Map<Integer,Integer> freeorders_index;
	private ArrayAdapter<String> freeOrdersAdapter;
	/**
	 * Maps a row position in the reserved-orders list to its order id, kept in step with
	 * resOrdersAdapter the same way as freeorders_index.
	 */
	private Map<Integer,Integer> resorders_index;
	private RegionsAdapter regionsAdapter = null;
	/**
	 * Rate picker rebuilt by createRateDialog whenever the service supplies rates; it stays null
	 * until then, and changeRate checks for that.
	 */
	private AlertDialog rateChoiseDialog;
	private ReservOrderAdapter resOrdersAdapter;
	private ArrayAdapter<String> carsListAdapter;
	private ArrayAdapter<String> messagesListAdapter;
	private ArrayAdapter<String> msgTemplatesListAdapter;	
	private Dialog loginDialog;
	public SharedPreferences preferences;
	public SoundPlayer soundPlayer;
	protected PowerManager.WakeLock mWakeLock;
	
	/**
	 * Region id chosen by the last tap on the regions grid; the region action dialog sends it in
	 * its commands, and it is -1 until a region is tapped.
	 */
	protected int selectRegion = -1;
	protected String messageSrc = null;
	/**
	 * Id of the reserved order attached to the driver, where the empty string means none;
	 * changePage and the main menu branch on it, and it is set by newReservOrder and cleared when
	 * the reserved order ends.
	 */
	private String currentResOrder = "";
	private Intent skatIntent;
	private boolean mIsBound;  
	/**
	 * Set in onServiceConnected and set to null in onServiceDisconnected; the handlers below call
	 * it directly, so they rely on the binding being up.
	 */
	public ISkatService skatService;
	private LocationManager lm;
	private GPSStatusView signalView;
	
	/**
	 * SystemClock.elapsedRealtime of the last location fix, compared in onGpsStatusChanged against
	 * a 3000 ms window to decide whether a fix is still held.
	 */
	private long mLastLocationMillis;
    private boolean hasGPSFix; 
	/**
	 * Waiting time in minutes that the service can replace through setFreeWaitTime; on order
	 * status 11 it becomes the timer value, so the default 10 gives 600 seconds.
	 */
	private int freeWaitTime = 10; 	
	
	private OrderTimer orderTimer;
	private Dialog regionsDialog;
	/**
	 * Reserved order id picked in the reserved list and read later by the confirmation dialog's
	 * Yes button.
	 */
	protected Integer foid;
	
	/**
	 * Pickup and destination coordinates come from orderDetails and feed the navigator buttons,
	 * and a latitude of 0 is treated as no point.
	 */
	public double srcLat;
	public double srcLon;
	public double dstLat;
	public double dstLon;
	/**
	 * Last GPS position, updated by onLocationChanged.
	 */
	public double curLon;
	public double curLat;
	
	/**
	 * Ids passed to showDialog; onCreateDialog switches on them to return the matching dialog.
	 */
	private static final int REGION_DIALOG_ID = 1;
	private static final int RATECHOISE_DIALOG_ID = 2;
	private static final int LOGIN_DIALOG_ID = 3;
	
    private static final int ABOUT_DIALOG_ID = 0;
      
	@Override
	public void onCreate(Bundle savedInstanceState) {   
		Log.d("skat","Инициализируем интерфейс СКАТ");
		// Version string handed to the crash handler, which keeps "0" if the package lookup fails.
		String version = "0";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			
		}		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Installed before any UI work, so that an exception thrown anywhere later in the process
		// reaches this handler.
		Thread.setDefaultUncaughtExceptionHandler( new CustomExceptionHandler("/sdcard", version));
		
		// The maps and list adapters are created before the layout because loadFace and the
		// service callbacks write into them.
		backMapping = new HashMap<Integer,Integer>();		
		freeorders_index = new HashMap<Integer,Integer>();
		freeOrdersAdapter = new ArrayAdapter<String>(this,R.layout.list_item);
		resorders_index = new HashMap<Integer,Integer>();
		carsListAdapter = new ArrayAdapter<String>(this,R.layout.list_item);

		// The theme must be applied before super.onCreate and setContentView, or it will not
		// affect the inflated layout.
		if (preferences.getString("theme", "dark").equals("light")) {
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		}		
		
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.main);
		
		vf = (ViewFlipper) findViewById(R.id.ViewFlipper);
		// Fills backMapping with the default back targets.
		loadFace();

		Log.d("skat","Регистрируем службу СКАТ");
		// Only prepares the service intent, while the actual binding happens in onResume.
		registerSkatService();		
		
		// Preference values are stored as strings, so "1" (also the default) shows the pause
		// button.
		if (preferences.getString("taxometr_pause", "1").equals("1")) {
			Button pauseButton = (Button) findViewById(R.id.taxometrPauseButton);
			pauseButton.setVisibility(View.VISIBLE);
		}
		
		// A showrate value of "0" hides the per-kilometre and standing cost labels together with
		// their captions.
		if (preferences.getString("showrate", "1").equals("0")) {
			TextView taxometrKmLabel = (TextView) findViewById(R.id.taxometrKmLabel);
			taxometrKmLabel.setVisibility(View.GONE);
			TextView kmCostLabel = (TextView) findViewById(R.id.kmCostLabel);
			kmCostLabel.setVisibility(View.GONE);	
			TextView taxometrStandLabel = (TextView) findViewById(R.id.taxometrStandLabel);
			taxometrStandLabel.setVisibility(View.GONE);	
			TextView standCostLabel = (TextView) findViewById(R.id.standCostLabel);
			standCostLabel.setVisibility(View.GONE);	
		}
		
		signalView = (GPSStatusView) findViewById(R.id.gpsSignalView);	
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Keeps the display on for as long as this window is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		// These three rely on views from setContentView, so they must run after it.
		createRegionsDialog();
		registerFreeOrdersClickListener();
		registerResOrdersClickListener();
		
		soundPlayer = new SoundPlayer(this);
		orderTimer = new OrderTimer(this);
		
		 WebView webview = (WebView)this.findViewById(R.id.browser);
	        // Makes the embedded browser load every link itself instead of passing it to another
	        // application.
	        webview.setWebViewClient(new WebViewClient() {

	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	view.loadUrl(url);
	                return false;
	            }
	        });		
	}
	
	/**
	 * Asks for confirmation before taking a reserved order; Yes sends "$RESORD;" followed by foid
	 * and returns to page 1, so foid must already be set by the reserved-list click listener.
	 */
	private void showReservDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Вы уверены что хотите взять этот заказ?")
				.setCancelable(false)
				.setPositiveButton("Да",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								Log.d("SKAT", "Выбран предварительный заказ: "
										+ foid);
								try {
									skatService.sendCommand("$RESORD;"+ foid.toString());
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								changePage(1);
							}
						});
		builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shown only while the GPS provider is disabled. Yes reads the allowed-providers setting and,
	 * if it lacks "gps", broadcasts an alternative-category intent to the system settings widget
	 * provider; No tells the service not to ask again.
	 */
	private void showGPSenableDialog() {
		//Если выключен источник для точного определения
        if (!lm.isProviderEnabled (LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("GPS выключен. Для работы таксометра нужен GPS. Включить его")
					.setCancelable(false)
					.setPositiveButton("Да",
							new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,final int id) {
								String provider = Settings.Secure.getString(getContentResolver(),
			                	          Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			                	        if (provider.contains("gps")){ //if gps is enabled
			                	        } else {
			                	            final Intent poke = new Intent();
			                	            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
			                	            poke.addCategory(Intent.CATEGORY_ALTERNATIVE); 
			                	            poke.setData(Uri.parse("3")); 
			                	            sendBroadcast(poke);
			                	        }							
							}
						});
			builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					try {
						skatService.dontAskGPSSettings();
					} catch (RemoteException e) {
						e.printStackTrace();
					}					
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();        	
        }
	}
	
	/**
	 * Загрузить времена подъезда
	 */
	private void loadOrderTimes(){
		// Reads the six arrival-time button labels from the first line of the private file
		// "ordertimes", for example "5,10,15,20,25,30", and on any failure asks the service to
		// fetch fresh values.
		BufferedReader input = null;
		Button b;
		String timesStr;
		try {
			input = new BufferedReader(new InputStreamReader(
					openFileInput("ordertimes"), "UTF-8"));
			// A null line from an empty file makes split throw, and the catch below then requests
			// a reload from the service.
			timesStr = input.readLine();
			Log.d("SKAT", "Загружены следующие значения времени подъезда: " + timesStr);
			String[] times = timesStr.split(",");
			// Any count other than six is rejected without touching the buttons, and the service
			// is asked for a new list, which later arrives through orderTimesUpdates.
			if (times.length != 6) {
				skatService.loadOrderTimes();
				return;
			}
			for (Integer i = 0; i < 6; i++) {
				// Button ids are resolved by name, timeButton1 to timeButton6, so the layout must
				// define all six.
				int resid = getResources().getIdentifier(	"timeButton" + (i + 1), "id", this.getPackageName());
				b = (Button) findViewById(resid);
				b.setText(times[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("skat", "Ошбика при загрузке времени подъезда");
			try {
				skatService.loadOrderTimes();
			} catch (RemoteException e1) {
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e2) {
					e2.printStackTrace();
					Log.i("skat", "Ошбика при закрытии файла времени подъезда");
					try {
						skatService.loadOrderTimes();
					} catch (RemoteException e3) {
						e3.printStackTrace();
					}
				}
			}
		}		
	}	
	//-----------------------------------------------------------
	@Override
	protected void onPause() {
		// Teardown runs in this order: GPS listening stops, the callback is unregistered so the
		// service stops calling into a paused activity, then the service is unbound and the
		// receiver removed.
		Log.d("skat","Установка активити на паузу");
		stopGPSListening();
		if (skatService != null) {
			if (mSkatCallback != null) {
				try {
					skatService.unregisterUiCallback(mSkatCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
            }			
		}
		// unbindService throws IllegalArgumentException when not bound, which is ignored here.
		try {
			unbindService(mConnection);
		} catch (IllegalArgumentException e) {
		}		
		try {
			// unregisterReceiver throws if the receiver is not registered, and that is caught here
			// and only logged.
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("skat","Возвращение активити из паузы");
		// Orientation comes from the preference each time the screen returns, with portrait as the
		// default.
		if (preferences.getString("screen_orientation", "port").equals("port")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		}
		startGPSListening();
		
		// The rest of the setup happens asynchronously in mConnection.onServiceConnected once the
		// bind completes.
		bindSkatService();
		// With no server configured the settings screen is opened on top of this one.
		if (preferences.getString("mainServer","").equals("")) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}		
		
        // Registered here and removed in onPause, so order broadcasts only reach the screen while
        // it is in front.
        registerReceiver(broadcastReceiver, new IntentFilter(SkatService.BROADCAST_ACTION));
		super.onResume();
	}
	
	private void startGPSListening() {
		// The manager is fetched again each time because stopGPSListening sets lm to null.
		lm=(LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			// A minimum time of 0 and a distance of 0 ask for every fix the GPS provider produces.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, (LocationListener) this);
			lm.addGpsStatusListener((android.location.GpsStatus.Listener) this);
		} catch (java.lang.Exception e) {
			// Failures to subscribe are only reported as a toast, and the screen keeps running
			// without GPS data.
			Toast.makeText(this,"Проблемы с определением GPS приемника", Toast.LENGTH_LONG).show();
		} 		
		
	}
	
	private void stopGPSListening() {
		// Setting lm to null also makes onGpsStatusChanged skip the satellite query until
		// listening starts again.
		if (lm != null) {
			lm.removeUpdates( (LocationListener) this);
			lm.removeGpsStatusListener( (GpsStatus.Listener) this);
			lm = null;
		}
	}
	
	/**
	 * Runs on every service connection and wires the main menu, regions grid and all list views to
	 * their adapters. In the main menu, item p opens page p+1 after item-specific preparation.
	 */
	private void createAdapters() {
        GridView g=(GridView) findViewById(R.id.menuGrid);
        Log.v("info","set adapter");
        g.setAdapter(new menuadapter(this));
    
        g.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	Log.d("skat", "Выбран пункт главного меню "+position);
            	    // Item 3 resets the back target of page 4 to page 0, overriding any reply path
            	    // set earlier.
            	    if (position == 3) {
            	    	backMapping.put(4, 0);	
            	    }
            	    	// Item 1 starts the taxometer unless taxometr_block is "1"; in that case a
            	    	// toast is shown and no page change happens.
            	    	if (position==1){
	            	    	if (preferences.getString("taxometr_block", "0").equals("1")) {
	            	    		Toast.makeText(MainActivity.this,"Запуск таксометра разрешен только на заказе",Toast.LENGTH_SHORT).show();
	            	    		return;
	            	    	} else {
	            	    		Button closeButton = (Button) findViewById(R.id.taxometrCloseButton);
	            	    		closeButton.setVisibility(Button.GONE);
	            	    		TextView priceLabel = (TextView) findViewById(R.id.priceLabel);
	            	    		priceLabel.setText("0");
	            	    		
	            	    		try {
	            	    			// The order timer is stopped before the service starts the
	            	    			// taxometer, so the two do not run together.
	            	    			orderTimer.stop();
	            	    			skatService.startTaxometr();
								} catch (RemoteException e) {
									e.printStackTrace();
								}
	            	    	}
	            	}
            		// Item 2 refreshes the reserved-orders list only when no reserved order is
            		// held; it clears the rows and their id index together and then sends
            		// $GETRESORDS.
            		if (position == 2 && currentResOrder == "") {
            			resorders_index.clear();
            			resOrdersAdapter.clear();
            			try {
							skatService.sendCommand("$GETRESORDS");
						} catch (RemoteException e) {
							e.printStackTrace();
						}
            		}
            	    // For item 2 this requests page 3, which changePage redirects to page 12 when
            	    // a reserved order is held.
            	    changePage(position+1);
            }
        });
        
        GridView regionsView = (GridView) findViewById(R.id.regionsView);
        regionsAdapter=new RegionsAdapter(this);
        regionsView.setAdapter(regionsAdapter);		
        
        ListView freeOrdersView = (ListView) findViewById(R.id.freeOrderListView);
        freeOrdersView.setAdapter(freeOrdersAdapter);
        
        ListView carListView = (ListView) findViewById(R.id.carsListView);
        carListView.setAdapter(carsListAdapter);
        //--
        
        ListView resOrdersView = (ListView) findViewById(R.id.reservView);
        // A new adapter is created on each connection, so the list restarts empty after a rebind.
        resOrdersAdapter = new ReservOrderAdapter(this);
        resOrdersView.setAdapter(resOrdersAdapter);
        
        ListView messagesListView = (ListView) findViewById(R.id.messegesListView);
        messagesListAdapter = new ArrayAdapter<String>(this,R.layout.list_item_message); 
        messagesListView.setAdapter(messagesListAdapter);
	}
	
	/**
	 * Default back targets: pages 1, 3, 4, 5 and 12 go to 0, pages 7 and 8 (free orders and car
	 * list) go to 1, 6 and 13 go to 5, 9 goes to 4, 10 goes to 9, and pages 2 and 11 are marked
	 * -1.
	 */
	private void loadFace() {
		
		backMapping.put(1, 0);
		backMapping.put(2,-1);
		backMapping.put(3,0);
		backMapping.put(4,0);
		backMapping.put(5,0);
		backMapping.put(6,5);	
		backMapping.put(7,1);
		backMapping.put(8,1);
		backMapping.put(9,4);
		backMapping.put(10,9);
		backMapping.put(11,-1);
		backMapping.put(12,0);
		backMapping.put(13,5);
	}
	
	/**
	 * Shows a page with the slide animation and then reports the index to the service, which keeps
	 * the current page across rebinds.
	 */
	public void changePage(Integer position) {
		vf.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_left));
		vf.setDisplayedChild(position);
		// Requesting page 3 while a reserved order is held shows page 12 instead; the inner call
		// reports 12 and this call then reports 3.
		if (position != 2 && position == 3  && !currentResOrder.equals("")) { 
			changePage(12);
		} 
		
		try {
			skatService.changePage(position);
		} catch (RemoteException e) {
			Log.d("skat", "ошибка при сообщении смены экрана сервису");
		}		
	}
	
	/**
	 * Toggles the visibility of the alert image between VISIBLE and GONE each time it is called.
	 */
	public void showAlertButton(View v) {
		ImageView ab = (ImageView) findViewById(R.id.alertButton);
		if (ab.getVisibility() == View.GONE) {
			ab.setVisibility(View.VISIBLE);
		} else {
			ab.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Hides the alert image before forwarding the alert to the service, so one tap sends a single
	 * request.
	 */
	public void onAlertClick(View v) {
		ImageView ab = (ImageView) findViewById(R.id.alertButton);
		ab.setVisibility(View.GONE);
		try {
			skatService.alert();			
		} catch (RemoteException e) {
		}
	}
	
	/**
	 * Back navigation through backMapping, where pages 0 and 2 are never handled and a -1 target
	 * leaves the key unhandled. For example, after onMsgChoiseClick page 10 maps to 9, so back
	 * shows page 9 and reports 9 to the service.
	 */
	public boolean onBack() {
		boolean handled = false;
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.ViewFlipper);
		vf.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_left));
		Integer i=vf.getDisplayedChild();
		if (i !=2 && i != 0) {
			Integer prev = backMapping.get(i); 
			if (prev != -1){
				vf.setDisplayedChild(prev);
				handled = true;
				try {
					skatService.changePage(prev);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return handled;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// The result of onBack is returned as is, without calling the superclass for this key.
        	return onBack();
        }
        return super.onKeyDown(keyCode, event);    	
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {		
		case R.id.settingsMenuItem:      
			// The session id "sid" is cleared before the settings screen opens, as the login
			// dialog's settings button also does.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("sid", "");
			editor.commit();
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		break;
		case R.id.aboutMenuItem:
			showDialog(ABOUT_DIALOG_ID);
			break;
		case R.id.exitMenuItem:
			ViewFlipper vf = (ViewFlipper) findViewById(R.id.ViewFlipper);
			Integer i = vf.getDisplayedChild();
			//если высвечиваем таксометр, то запрещаем выходить
			if (i == 2) {
				Log.d("skat","Работает таксометр, игнорируем выход");
				handled = false;
			} else {
			doUnbindService();
			stopService(new Intent(this, SkatService.class));
			finish();
			}
			break;		
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
    /**
     * showDialog caches the dialog returned for each id, so this runs once per id until
     * removeDialog; createRateDialog relies on that by calling removeDialog after replacing
     * rateChoiseDialog.
     */
    @Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;
		switch (id) {
			case ABOUT_DIALOG_ID:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.about);
				String version = "0.1";
				try {
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
					version = pi.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					
				}
				builder.setMessage("SKAT Android v"+version+"\nКлиент для программно аппаратного комплекса СКАТ\n\n" +
					"http://dispatch.example");
				builder.setIcon(R.drawable.skat);
				builder.setCancelable(true);
				result = builder.create();
				break;
			case REGION_DIALOG_ID:
				// The region action dialog is built ahead of time in createRegionsDialog.
				result = regionsDialog;
				break;
			case RATECHOISE_DIALOG_ID:
				result = rateChoiseDialog;
				break;
			case LOGIN_DIALOG_ID:{
				// The login dialog is stretched to fill the screen, and its three buttons are
				// wired below.
				loginDialog = new Dialog(this);
				loginDialog.setContentView(R.layout.login);
				loginDialog.setTitle("Авторизация");
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(loginDialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.FILL_PARENT;
				lp.height = WindowManager.LayoutParams.FILL_PARENT;

				loginDialog.getWindow().setAttributes(lp);				
				
				Button loginButton = (Button) loginDialog
						.findViewById(R.id.loginOkButton);
				loginButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d("skat", "Login press");
						EditText le = (EditText) loginDialog
								.findViewById(R.id.loginEdit);
						EditText pe = (EditText) loginDialog
								.findViewById(R.id.passwordEdit);
						try {
							// Login and password are handed to the service, which performs the
							// authentication.
							skatService.setAuthInfo(le.getText().toString(), pe
									.getText().toString());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						loginDialog.cancel();
					}
				});
				Button loginCancelButton = (Button) loginDialog
						.findViewById(R.id.loginExitButton);
				final Context activity = this;
				loginCancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling login shuts the client down completely: the service is
						// unbound, stopped, and the activity finished.
						doUnbindService();
						stopService(new Intent(activity, SkatService.class));
						finish();
					}
				});
				Button loginSettingsButton = (Button) loginDialog
						.findViewById(R.id.loginSettingsButton);
				loginSettingsButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("sid", "");
						editor.commit();
						Intent intent = new Intent(activity,
								SettingsActivity.class);
						startActivity(intent);
					}
				});
				result = loginDialog;
				break;
			}
			default:
				result = null;
				break;
		}
		return result;
	}	
	
    /**
     * Only builds the intent and marks the activity as bound; the bindService call is left to
     * bindSkatService.
     */
    void registerSkatService(){
    	Log.i("skat", "register service");
    	skatIntent = new Intent(this, SkatService.class);

    	mIsBound = true;
    }  
   
    void bindSkatService() {   	
    	Log.i("skat", "bind to skat service");
    	// BIND_AUTO_CREATE starts the service if it is not running.
    	bindService(skatIntent, mConnection, Context.BIND_AUTO_CREATE);
    	mIsBound = true;
    }    
    
    
	/**
	 * Guarded by mIsBound so the exit paths can call it more than once; unbind errors are ignored.
	 */
	void doUnbindService() {
	    if (mIsBound) {
	        try {
	            unbindService(mConnection);
	        } catch (Exception _error) {
	        }
	        mIsBound = false;
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}
	 
	private ServiceConnection mConnection = new ServiceConnection() {
		// Setup order matters here: adapters and the callback must exist before registration,
		// because callbacks post updates into those adapters.
		public void onServiceConnected(ComponentName className, IBinder service) {
			skatService = ISkatService.Stub.asInterface(service);
			createAdapters();
			createServiceCallback();
			try {
				skatService.registerUiCallback(mSkatCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Log.i("skat", "Подключение к службе выполнено");			
			// Regions come from the local file when possible; otherwise the service is asked to
			// load them, and regionsUpdates later reloads the file.
			if (! regionsAdapter.loadFromFile()) {
				Log.i("skat", "Загрузить районы не удалось");
				try {
					skatService.loadRegions();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Log.i("skat", "районы загружены успешно");
			}
			loadOrderTimes();
			createMessageTemplates();
			
			try {
				// The chat history arrives as one string and is split on newlines into list rows
				// after the list is cleared.
				String chat = skatService.getChat();
				messagesListAdapter.clear();
				for (String l : chat.split("\\n")) {
					Log.d("skat", "Добавляем в чат: " + l);
					messagesListAdapter.add(l);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				Integer state = skatService.getConnectionState();
				Log.d("skat", "Получен статус подключения от службы: " + state);
				ImageButton cs = (ImageButton) findViewById(R.id.netIndicator);
				// Sets the network icon for the disconnected, connecting and connected states; any
				// other state leaves the icon unchanged.
				switch (state) {
				case SkatService.SKAT_DISCONNECTED:
					cs.setImageResource(R.drawable.satelliteoff);
					break;
				case SkatService.SKAT_CONNECTING:
					cs.setImageResource(R.drawable.satellitereconnect);
					break;
				case SkatService.SKAT_CONNECTED:
					cs.setImageResource(R.drawable.satelliteon);
					break;
				}
				// These may trigger the askGPSSettings and askLogin callbacks, which post their
				// dialogs to the UI thread.
				skatService.checkGPS();
				skatService.checkLogin();
				createRateDialog(skatService.getRates());
				// Restores the page the service last recorded, so a rebind returns the driver to
				// the same screen.
				changePage(skatService.getCurrentPage());
				skatService.getRegPosition();
				skatService.getRgnState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				// Asks the service to resend the current order state through the callbacks.
				skatService.orderSyncRequest();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		// Only the reference is dropped, so later handler calls depend on a new connection.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			skatService = null;

			Toast.makeText(MainActivity.this, "skat disconnected",
					Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Handles SkatService.BROADCAST_ACTION by filling the current order page from the extras name,
	 * src, comment and rate, then restarting the time-choice timer.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
                Log.d("skat", "Принят запрос на обновление информации о заказе");
                // обновление текущей вкладки заказа
                TextView clientLabel = (TextView) findViewById(R.id.clientTextView);
                TextView srcLabel = (TextView) findViewById(R.id.srcTextView);
                TextView commentLabel = (TextView) findViewById(R.id.commentTextView);
                TextView priceLabel = (TextView) findViewById(R.id.orderPriceTextView);
                clientLabel.setText(intent.getStringExtra("name"));
                srcLabel.setText(intent.getStringExtra("src"));
                commentLabel.setText(intent.getStringExtra("comment"));
                
				String rate=intent.getStringExtra("rate");
				try {
					// A rate beginning with "_" carries a price, so "_350" shows "Стоимость: 350
					// руб."; any other rate clears the label, and a missing rate throws inside the
					// try, leaving the label as it was.
					if (rate.startsWith("_")) {
						priceLabel.setText("Стоимость: "+rate.substring(1)+" руб.");
					} else {
						priceLabel.setText("");
					}
				} catch(Exception e) {
				}                 
                // The timer length is the timeselect_timeout preference parsed as an integer, with
                // 15 as the default.
                Log.d("skat", "Запускаем таймер " + Integer.parseInt(preferences.getString("timeselect_timeout", "15")));
                showOrderChoiseTime(true);
                
                orderTimer.resetOnplace();
				orderTimer.setConfirmState(false);
				orderTimer.start(
						Integer.parseInt(preferences.getString(
								"timeselect_timeout", "15")), false);
                
				((Button) findViewById(R.id.onplaceButton)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.rejectOrderButton)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.clientNotOutButton)).setVisibility(View.INVISIBLE);
        }
	};	
	
    public void showGpsStatus(View v) {
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.ViewFlipper);
		vf.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_left));
		vf.setDisplayedChild(6);    	
    }
    
    public void updateRegions(View v) {
		try {
			skatService.sendCommand("$GETRGNS");
		} catch (RemoteException e) {
			e.printStackTrace();
		}    	
    }
    
    /**
     * Builds the stub the service calls into. Every method that touches views posts a Runnable to
     * mainHandler, because binder calls do not run on the UI thread.
     */
    public void createServiceCallback() {
		mSkatCallback = new ISkatCallback.Stub() {
			@Override
			public void setPage(int pageNum) throws RemoteException {
			}

			@Override
			public void newError(final String message)
					throws RemoteException {
			    mainHandler.post(new Runnable() {
			    	public void run() {
						TextView msg = (TextView) findViewById(R.id.messageTextView);
						msg.setText(message);
						LinearLayout ml = (LinearLayout) findViewById(R.id.simpleMessageLayout);
						ml.setVisibility(View.VISIBLE);    	
			    	}
			    });				
			}

			@Override
			public void newOrder(final String rate,final String client, final String src, final String comment)
					throws RemoteException {
				Log.d("skat","Получен заказ в активити "+src);
                mainHandler.post(new Runnable() {
                	public void run() {
                		Log.d("skat","Получен заказ "+src);
                		regionsAdapter.clearRegRegion();
						TextView clientLabel = (TextView) findViewById(R.id.clientTextView);
						TextView srcLabel = (TextView) findViewById(R.id.srcTextView);
						TextView commentLabel = (TextView) findViewById(R.id.commentTextView);
						TextView priceLabel = (TextView) findViewById(R.id.orderPriceTextView);
						clientLabel.setText(client);
						srcLabel.setText(src);
						commentLabel.setText(comment);
                		
                			Log.d("skat", "Запускаем таймер "
									+ Integer.parseInt(preferences.getString(
											"timeselect_timeout", "15")));
							showOrderChoiseTime(true);

							orderTimer.resetOnplace();
							orderTimer.setConfirmState(false);
							orderTimer.start(
									Integer.parseInt(preferences.getString(
											"timeselect_timeout", "15")), false);

							((Button) findViewById(R.id.onplaceButton))
									.setVisibility(View.VISIBLE);
							((Button) findViewById(R.id.startSrcNavButton))
									.setVisibility(View.GONE);
							((Button) findViewById(R.id.startDstNavButton))
									.setVisibility(View.GONE);
							((Button) findViewById(R.id.rejectOrderButton))
									.setVisibility(View.VISIBLE);
							((Button) findViewById(R.id.clientNotOutButton))
									.setVisibility(View.INVISIBLE);
							if (rate.startsWith("_")) {
								priceLabel.setText("Стоимость: "+rate.substring(1)+" руб.");
							}else {
								priceLabel.setText("");
							}
							changePage(11);

                	}
                });
				
			}

			@Override
			public void orderDetails(final String rate, final String street, final String house, final String dststreet, final String dsthouse,final String name,final String comment,final double _srcLat,final double _srcLon,final double _dstLat,final double _dstLon)
					throws RemoteException {
				Log.d("skat","Получены детали заказа в активити");
				mainHandler.post(new Runnable() {
					public void run() {
						TextView clientLabel = (TextView) findViewById(R.id.clientTextView);
						TextView srcLabel = (TextView) findViewById(R.id.srcTextView);
						TextView commentLabel = (TextView) findViewById(R.id.commentTextView);
						TextView priceLabel = (TextView) findViewById(R.id.orderPriceTextView);
						Button srcNavB = (Button) findViewById(R.id.startSrcNavButton);
						Button dstNavB = (Button) findViewById(R.id.startDstNavButton);
						
						clientLabel.setText(name);
						srcLabel.setText(street+", "+house);
						commentLabel.setText(dststreet+", "+dsthouse+"\n"+comment);
						srcLat=_srcLat;
						srcLon=_srcLon;
						dstLat=_dstLat;
						dstLon=_dstLon;
						if (rate == null) {
							Log.d("skat", "тариф не указан, не меняем");
						}else{
							if (rate.startsWith("_")) {
								priceLabel.setText("Стоимость: "+rate.substring(1)+" руб.");
							}else {
								priceLabel.setText("");
							}
							if (srcLat != 0) {
								srcNavB.setVisibility(View.VISIBLE);
							} else {
								srcNavB.setVisibility(View.GONE);
							}
							if (dstLat != 0) {
								dstNavB.setVisibility(View.VISIBLE);
							} else {
								dstNavB.setVisibility(View.GONE);
							}
						}
					}
				});
			}

			@Override
			public void orderChangeStatus(final int status)
					throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						Log.d("skat", "получен статус от службы: " + status);
						
						if (status == 4) {
							Button closeButton = (Button)findViewById(R.id.taxometrCloseButton);
							closeButton.setVisibility(Button.GONE);
						}
						if (status == 10 || status == 11) {
							if (status==11) {
								orderTimer.setSeconds(freeWaitTime*60);
								orderTimer.setOnplace();
							}
							orderTimer.startDown();
						}
						if (status >= 90) {
							showMessage("Заказ отменен");
							changePage(1);
						}
						
					}
				});
			}

			@Override
			public void taxometrUpdate(final boolean showStandButton, final float dist,
					final long price, final int standtime, final int stopTime,
					final String discountLabel,final float speed,final int waittime) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						TextView priceLabel = (TextView)findViewById(R.id.priceLabel);
						TextView stopPauseTextView = (TextView)findViewById(R.id.stopPauseTextView);
						TextView standTimeTextView = (TextView)findViewById(R.id.standTimeTextView);
						TextView distanceTextView = (TextView)findViewById(R.id.distanceTextView);
						TextView discountTextView = (TextView)findViewById(R.id.discountTextView);
						Button sb = (Button)findViewById(R.id.standActivateButton);
						int hours;
						int minutes;
						int sec;						
						if (showStandButton) {
							sb.setVisibility(View.VISIBLE);
						} else {
							sb.setVisibility(View.GONE);
						}
							// Stand time is shown as hh:mm:ss, so 3725 seconds gives 01:02:05.
							sec = standtime % 60;
							minutes = (standtime / 60) % 60;
							hours = standtime / 3600;
							standTimeTextView.setText(String.format("%02d:%02d:%02d", hours,minutes,sec));
							distanceTextView.setText(String.format("%.1f m",dist));
							stopPauseTextView.setText(String.format("%d (%.1f)",stopTime,speed));
							priceLabel.setText(String.valueOf((int) price));
							String dlabel = discountLabel;
							// Waiting time is shown as minutes and seconds without wrapping to
							// hours, so 4000 gives 66:40. It is appended on a new line to the
							// discount label, or used alone when that label is null.
							if (waittime>0) {
								sec = waittime % 60;
								minutes = (waittime / 60);
								if (dlabel != null) {
									dlabel += String.format("\nОжидание %02d:%02d",minutes,sec);
								}else {
									dlabel = String.format("Ожидание %02d:%02d",minutes,sec);	
								}
							}
							// The discount view is made invisible only when there is neither a
							// discount label nor a waiting time.
							if (dlabel != null){
								discountTextView.setVisibility(View.VISIBLE);
								discountTextView.setText(dlabel);
							} else {
								discountTextView.setVisibility(View.INVISIBLE);
							}
					
					}				
				});
			}

			@Override
			public void taxometrStoped(final long price,final String discountLabel) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						TextView priceLabel = (TextView)findViewById(R.id.priceLabel);
						TextView discountTextView = (TextView) findViewById(R.id.discountTextView);
						priceLabel.setText(String.valueOf((int) price));
						discountTextView.setText(discountLabel);
						Button closeButton = (Button)findViewById(R.id.taxometrCloseButton);
						closeButton.setVisibility(Button.VISIBLE);
					}
				});
			}
			
			@Override
			public void rateChanged(final String ratename,final String kmCost,final String standCost) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						TextView kmCostLabel = (TextView)findViewById(R.id.kmCostLabel);
						TextView standCostLabel = (TextView)findViewById(R.id.standCostLabel);
						TextView rateNameTextView = (TextView)findViewById(R.id.rateNameTextView);
						rateNameTextView.setText(ratename);
						kmCostLabel.setText(kmCost);
						standCostLabel.setText(standCost);
					}
				});
			}

			@Override
			public void updateRate(String rateid) throws RemoteException {
			}


			@Override
			public void unregister() throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						Log.d("skat","Снятие с отметок");
						regionsAdapter.clearRegRegion();
					}
				});
			}

			@Override
			public void freeOrder(final int oid, final int rid, final String params)
					throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {	
						//заказ может прийти повторно, поэтому уже полученные отбрасываем
						if (!freeorders_index.containsValue(oid)) {
							Log.d("skat",	"Принят свободный заказ: " + params);
							freeOrdersAdapter.add(params);
							int focount = freeOrdersAdapter.getCount();
							freeorders_index.put(focount-1,oid);
						}						
					}
				});
				
				
			}

			@Override
			public void carListReciev(final List<String> cars)
					throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						Log.d("skat","Получен список автомобилей");
						carsListAdapter.clear();
						for (String c: cars) {
							carsListAdapter.add(c);
						}					
					}
				});
			}

			
			@Override
			public void reservOrderItemGet(final int oid, final String itime,final String rate, final String src, final String dst,
					final String comment) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						//аналогично freeOrder
						if (!resorders_index.containsValue(oid)) {
							Log.d("skat",	"Принят предварительный заказ: "+ oid);
							resOrdersAdapter.addOrder(itime, rate, src, dst, comment);
							int rocount = resOrdersAdapter.getCount();
							resorders_index.put(rocount-1,oid);
						}
					}
				});
			}

			@Override
			public void EndBan() throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						showMessage("Вы разблокированы");
					}
				});
			}

			@Override
			public void StartBan(final int seconds) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						showMessage(String.format("Вы заблокированы на %d секунд",seconds));
					}
				});
			}

			@Override
			public void newMessage(final String from,final String message) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						messagesListAdapter.add(from+" < "+message);
						messageSrc = from;
						TextView msg = (TextView) findViewById(R.id.smsTextView);
						msg.setText("("+from+") "+message);
						LinearLayout ml = (LinearLayout) findViewById(R.id.smsMessageLayout);
						ml.setVisibility(View.VISIBLE);
						EditText msgToEdit = (EditText) findViewById(R.id.msgToEdit);
						msgToEdit.setText(from);
					}
				});
			}

			@Override
			public void freeOrderItemGet(String params)
					throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {						
					}
				});
			}

			@Override
			public void rateUpdates() throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						try {
							createRateDialog(skatService.getRates());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						showMessage("Тарифы обновлены");
					}
				});
				
			}

			@Override
			public void regionsUpdates() throws RemoteException {
				Log.i("skat", "Новые районы загружены");
				mainHandler.post(new Runnable() {
					public void run() {
						regionsAdapter.loadFromFile();
						try {
							skatService.sendCommand("$RGNS");
						} catch (RemoteException e) {
						}
					}
				});
			}

			@Override
			public void messagesUpdates() throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						msgTemplatesListAdapter.clear();
						loadMessageTemplates();
					}
				});				
			}

			@Override
			public void orderTimesUpdates() throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						loadOrderTimes();
					}
				});				
			}

			@Override
			public void settingsUpdate() throws RemoteException {
				mainHandler.post(new Runnable() { 
					public void run() {
						
					}
				});
			}

			@Override
			public void askGPSSettings() throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						try {
							showGPSenableDialog();
						} catch (Exception e) {
						}
					}
				});
			}

			@Override
			public void newRegionState(final int regionId, final int carCount,final int freeOrders) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						regionsAdapter.setRgnState(regionId, carCount, freeOrders);
					}
				});
			}

			@Override
			public void connectionInit() throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						ImageButton cs = (ImageButton) findViewById(R.id.netIndicator);
						cs.setImageResource(R.drawable.satellitereconnect);
					}
				});
			}

			@Override
			public void connectionDone(final int state) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {					
						ImageButton cs = (ImageButton) findViewById(R.id.netIndicator);
						cs.setImageResource(R.drawable.satelliteon);
						if (state == SkatService.SKAT_CONNECTED_RESERV){
							cs.setImageResource(R.drawable.satelliteon2);
						}
					}
				});
			}

			@Override
			public void connectionLost() throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						ImageButton cs = (ImageButton) findViewById(R.id.netIndicator);
						cs.setImageResource(R.drawable.satelliteoff);
						regionsAdapter.clearRegRegion();
					}
				});
			}	
			

			@Override
			public void balanceChange(final String newBalance) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						TextView balanceView = (TextView) findViewById(R.id.balanceStatus);
						balanceView.setText(newBalance);
					}
				});
			}

			@Override
			public void reservOrderCountChange(final int newCount) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						TextView roView = (TextView) findViewById(R.id.resOrdersStatus);
						roView.setText(String.format("%d",newCount));
					}
				});
			}

			@Override
			public void newReservOrder(final String oid, final String otime, final String src,final String client, final String comment,final boolean isShowMessage) throws RemoteException {
				 mainHandler.post(new Runnable() {
	                 	public void run() {
	                 		currentResOrder = oid;
							TextView rclient = (TextView) findViewById(R.id.resClientTextView);
							TextView rsrc = (TextView) findViewById(R.id.resSrcTextView);
    					    TextView rtime = (TextView) findViewById(R.id.resTimeTextView);
    					    TextView rcomment = (TextView) findViewById(R.id.resCommentTextView);
    					    rclient.setText(client);
    					    rsrc.setText(src);
    					    rtime.setText(otime);
    					    rcomment.setText(comment);
    					    LinearLayout rl = (LinearLayout) findViewById(R.id.resConfirmLayout);
    					    rl.setVisibility(View.GONE);
    					    if (isShowMessage) {
								showMessage("За Вами закреплен предварительный заказ на "
										+ otime);
								soundPlayer.playSingle(R.raw.sms);
							}
    					    currentResOrder = oid;
	                    	}
	                    });
				
			}

			@Override
			public void confirmReservOrder() throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {						
					}
				});				
			}

			@Override
			public void reservOrderCancel() throws RemoteException {
				Log.d("skat", "Отменен предварительный заказ");
				mainHandler.post(new Runnable() {
					public void run() {
					    currentResOrder = "";
					}
				});
				
			}

			@Override
			public void setTimer(final boolean showTimeButtons, final boolean showOnplaceButton, final boolean active, final int seconds, final boolean show_reject, final boolean show_notout) throws RemoteException {
				Log.d("skat", "Обновление таймера от службы: "+seconds+" "+active);
				mainHandler.post(new Runnable() {
					public void run() {
						Button onpb = (Button) findViewById(R.id.onplaceButton);
						showOrderChoiseTime(showTimeButtons);
						if (showOnplaceButton) {
							onpb.setVisibility(View.VISIBLE);
						} else {
							onpb.setVisibility(View.GONE);
						}
						orderTimer.setSeconds(seconds);
						if (active) orderTimer.startDown();
						Button rejBtn = (Button) findViewById(R.id.rejectOrderButton);
						if (show_reject){
							rejBtn.setVisibility(View.VISIBLE);
						} else {
							rejBtn.setVisibility(View.INVISIBLE);
						}
						Button notOutBtn = (Button) findViewById(R.id.clientNotOutButton);
						if (show_notout){
							notOutBtn.setVisibility(View.VISIBLE);
						}else{
							notOutBtn.setVisibility(View.INVISIBLE);
						}
					}
				}); 
				
			}

			@Override
			public void setFreeWaitTime(final int ft) throws RemoteException {
			   freeWaitTime = ft;
			}

			@Override
			public void positionChange(final int regionId, final int position) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						regionsAdapter.setRegRegion(regionId, position);
					}
				});
			}

			@Override
			public void freeOrdersCountChange(final int regionId, final int count) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						regionsAdapter.setFreeOrders(regionId, count);
					}
				});
			}

			@Override
			public void askLogin() throws RemoteException {
				Log.d("skat","Показываем диалог логина");
				mainHandler.post(new Runnable() {
					public void run() {
						try {
							showAuthDialog();
						} catch (Exception e) {
                            e.printStackTrace();
						}
					}
				});				
			}


		}; 
	}     
	
	/**
	 * Records when the fix arrived for the freshness check in onGpsStatusChanged, then shows the
	 * coordinates, speed and accuracy.
	 */
	public void onLocationChanged(Location location) {
        if (location != null) {
        	mLastLocationMillis = SystemClock.elapsedRealtime();	        	
        	TextView lon = (TextView)this.findViewById(R.id.gpsLon);
            TextView lat = (TextView)this.findViewById(R.id.gpsLat);
            lon.setText("Долгота: "+ Double.toString(location.getLongitude()));
            lat.setText("Широта: "+ Double.toString(location.getLatitude()));
            
            curLat=location.getLatitude();
            curLon=location.getLongitude();
            String info=String.format("Скорость: %.2f", location.getSpeed());
            info+="\n"+ String.format("Точность: %.3f", location.getAccuracy());
            info+="\n"+ String.format("Скорость: %.1f", location.getSpeed());
            TextView oi = (TextView)this.findViewById(R.id.gpsOther);
            oi.setText(info);
        }	    
	}
	
	    public void onProviderDisabled(String provider) {
		    }
	    
	    public void onProviderEnabled(String provider) {
	    }

	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    }	
	    
		/**
		 * Updates the GPS indicators. On a satellite status event, a fix counts as held only if
		 * the last location arrived within 3000 ms: 2500 ms ago shows the on icon, 3500 ms shows
		 * off.
		 */
		public void onGpsStatusChanged(int event) {
			ImageView gpsStatusView = (ImageView) findViewById(R.id.gpsIndicator);
			TextView sinfo = (TextView)this.findViewById(R.id.gpsStatus);
			TextView iu = (TextView)this.findViewById(R.id.gpsStatusInUse);
			TextView av = (TextView)this.findViewById(R.id.gpsStatusInView);
			
            switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
            	Log.i("GPS","Started!");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
            	Log.i("GPS","Stopped");
            	gpsStatusView.setImageResource(R.drawable.satelliteoff);
            	sinfo.setText("0/0");
            	iu.setText("Спутников используется: 0");
            	av.setText("Спутников в поле видимости: 0");
            	
            break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
            	Log.i("GPS","First Fix/ Refix");
            	hasGPSFix = true;
            	gpsStatusView.setImageResource(R.drawable.satelliteon);
            	break;
            	
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (SystemClock.elapsedRealtime()- mLastLocationMillis < 3000) {
                	if (!hasGPSFix) Log.i("GPS","Fix Acquired");	
	            hasGPSFix = true;
	            gpsStatusView.setImageResource(R.drawable.satelliteon);
                }else{
                	if (hasGPSFix) Log.i("GPS","Fix Lost (expired)");
                	hasGPSFix = false;
	                gpsStatusView.setImageResource(R.drawable.satelliteoff);                	
                }
                // The satellite counts are skipped once stopGPSListening has set lm to null.
                if (lm != null) {
                GpsStatus status = lm.getGpsStatus(null);
                Iterable<GpsSatellite> sats = status.getSatellites();
                Integer inUse = 0;
                Integer allS = 0;
                // Counts every satellite reported and those used in the fix, shown as "inUse/all",
                // for example "5/9".
                for (GpsSatellite s : sats) {
                	if (s.usedInFix()) inUse++;
                	allS++;
                }
                sinfo.setText(String.format("%d/%d",inUse,allS));
                
              if (signalView!=null) signalView.processStatus(status);
	      		iu.setText(String.format("Спутников используется: %d",inUse));
	      		av.setText(String.format("Спутников в поле видимости: %d",allS));
                }
            	break;
                
            default:
                break;
        }
	}
    
    /**
     * A null list means rates have not arrived yet, so the existing dialog is kept. Otherwise the
     * picked row index goes to changeRate, so rows must follow the service's order.
     */
    private void createRateDialog(List<String> rates) {
    	if (rates==null) {
    		Log.d("skat","Тарифы еще не загружены с сервера");
    	} else {
		        CharSequence[] items = rates.toArray(new CharSequence[rates.size()]);
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle("Выберете тариф");
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		            	try {
							skatService.changeRate( item);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
		            }
		        });
		        rateChoiseDialog = builder.create();
		        // Drops the cached dialog so the next showDialog calls onCreateDialog and picks up
		        // the new one.
		        removeDialog(RATECHOISE_DIALOG_ID);
    	}
	}	    

    /**
     * Builds the action dialog for a tapped region. Each action uses selectRegion, which the grid
     * listener sets before showing the dialog, so region 5 with the free-orders action sends
     * "$FORDS;5".
     */
    private void createRegionsDialog() {
        CharSequence[] items = new CharSequence[] {"Регистрация","Свободные заказы","Список машин", "Сняться с отметок"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выберете действие");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	ViewFlipper vf = (ViewFlipper) findViewById(R.id.ViewFlipper);
            	vf.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_left));
				switch (item) {
				case 0:
					try {
						skatService.sendCommand(String.format("$REG;%d",selectRegion));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case 1:
					// The list and its id index are cleared together before page 7 is shown and
					// the request sent, so new rows start at position 0.
					freeorders_index.clear();
					freeOrdersAdapter.clear();
	            	vf.setDisplayedChild(7);
					try {
						skatService.sendCommand(String.format("$FORDS;%d",selectRegion));
					} catch (RemoteException e) {
						e.printStackTrace();
					}					
					break;
				case 2:
					carsListAdapter.clear();
					vf.setDisplayedChild(8);
					try {
						skatService.sendCommand(String.format("$CARLS;%d",selectRegion));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					// The marker is cleared locally before $UNREG is sent to the server.
					regionsAdapter.clearRegRegion();
					try {
						skatService.sendCommand("$UNREG");
					} catch (RemoteException e) {
						e.printStackTrace();
					}
						
				}
            }
        });
        regionsDialog = builder.create();
        
        OnItemClickListener listener = new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int rid, long id) {
            	// The grid position is translated to a region id by the adapter, since positions
            	// and region ids can differ.
            	selectRegion = regionsAdapter.getRidByPos(rid);
            	showDialog(REGION_DIALOG_ID);
            }
        };
        GridView regionsView = (GridView) findViewById(R.id.regionsView);
        regionsView.setOnItemClickListener(listener);
	}
    
    public void onMessageWriteClick(View v) {
    	changePage(9);
    }
    
    public void onMessageChoiseClick(View v) {
    	// Page 10 opened here returns to page 4 on back, while onMsgChoiseClick sets it to return
    	// to page 9.
    	backMapping.put(10, 4);
    	changePage(10);
    }
    
    public void onToDispetcherClick(View v) {
        EditText msgToEdit = (EditText) findViewById(R.id.msgToEdit);
    	// Sets the recipient to "0", the same address that template messages and order messages
    	// use.
    	msgToEdit.setText("0");
    }
    
    public void onMsgSendClick(View v) {
        EditText msgBody = (EditText) findViewById(R.id.msgBodyEdit);
        EditText msgTo = (EditText) findViewById(R.id.msgToEdit);  
        // The outgoing message is logged as "to > text" before it is handed to the service.
        messagesListAdapter.add(msgTo.getText()+" > "+msgBody.getText());
		try {
			skatService.sendSMS(msgTo.getText().toString(), msgBody.getText().toString());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        msgBody.setText("");
        changePage(4);
    }
    
    public void onMsgChoiseClick(View v) {
    	backMapping.put(10, 9);
    	changePage(10);
    }
    

	/**
	 * Загрузить шаблоны сообщений
	 */
	private boolean loadMessageTemplates() {
		BufferedReader input = null;
		try {
			input = new BufferedReader(new InputStreamReader(
					openFileInput("msg_templates"), "UTF-8"));
			
			String msg;
			while ((msg = input.readLine()) != null) {
				// Appends without clearing, so callers start from an empty adapter; rows read
				// before a failure stay in the list.
				msgTemplatesListAdapter.add(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("skat", "Ошбика при загрузке шаблонов сообщений");
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e2) {
					e2.printStackTrace();
					Log.i("skat",
							"Ошбика при закрытии файла шаблонов сообщений");
					return false;
				}
			}
		}
		return true;
	}	
	
    /**
     * A new adapter is created on each connection. If the template file cannot be read, the
     * service is asked to fetch it, and messagesUpdates then refills the list.
     */
    private void createMessageTemplates() {
    	msgTemplatesListAdapter = new ArrayAdapter<String>(this,R.layout.list_item);
    	if (!loadMessageTemplates()) try {
			skatService.loadMessageTemplates();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
        ListView msgTemplatesView = (ListView) findViewById(R.id.messageTemplatesView);
        msgTemplatesView.setAdapter(msgTemplatesListAdapter);
        AdapterView.OnItemClickListener listener = new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            	// A tapped template is sent at once to recipient "0" and logged as outgoing, then
            	// page 4 is shown.
            	String msg = msgTemplatesListAdapter.getItem(pos);
            	messagesListAdapter.add("0 > "+msg);
    			try {
    				skatService.sendSMS("0", msg);
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			}
                changePage(4);
                
            }
        };
        msgTemplatesView.setOnItemClickListener(listener);
    }
    
    public void updateRates(View v) {
		try {
			// One tap requests both the rates and the order times.
			skatService.sendCommand("$GETRTS");
			skatService.sendCommand("$GETORDERTIMES");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    public void updateSMSTemplates(View v) {
		try {
			skatService.sendCommand("$GETSMSTMPLTS");
		} catch (RemoteException e) {
			e.printStackTrace();
		}    	
    }
    
    public void changeRate(View v) {
    	if (rateChoiseDialog != null) showDialog(RATECHOISE_DIALOG_ID);
    }
    
    public void pauseTaxometr(View v) {
    	try {
			skatService.pauseTaxometr();
		} catch (RemoteException e) {
			e.printStackTrace();
		}    	
    }
    
    public void stopTaxometr(View v) {
    	int price;
		try {
			// The service returns the final price, which is shown at once; any exception is only
			// printed, and the close button is still shown.
			price = skatService.stopTaxometr();
			TextView priceLabel = (TextView) findViewById(R.id.priceLabel);
			priceLabel.setText(String.valueOf(price));			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	Button closeButton = (Button)findViewById(R.id.taxometrCloseButton);
    	closeButton.setVisibility(Button.VISIBLE);
    }
    
    public void setPaused(View v) {
    	try {
			skatService.pauseTaxometr();
		} catch (RemoteException e) {
			e.printStackTrace();
		}    	
    }    
    
    public void standActivate(View v) {
    	try {
			skatService.standTaxometr();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
	public void closeTaxometr(View v) {
		changePage(1);
	}
	
    /**
     * Created in createServiceCallback, registered on every connection, and unregistered in
     * onPause.
     */
    private ISkatCallback.Stub mSkatCallback;
    
    public void showMessage(String message) {
		TextView msg = (TextView) findViewById(R.id.messageTextView);
		msg.setText(message);
		LinearLayout ml = (LinearLayout) findViewById(R.id.simpleMessageLayout);
		ml.setVisibility(View.VISIBLE);     	
    }
    
	public void hideMessage(View v) {
		LinearLayout ml = (LinearLayout) findViewById(R.id.simpleMessageLayout);
		ml.setVisibility(View.GONE);    	
	}
	
	public void hideSMSMessage(View v) {
		LinearLayout ml = (LinearLayout) findViewById(R.id.smsMessageLayout);
		ml.setVisibility(View.GONE);    	
	}
	
	/**
	 * Remembers the current page as the back target of page 4 before opening page 9, so back goes
	 * 9, then 4, then the page the reply started from.
	 */
	public void replySMS(View v) {
		LinearLayout ml = (LinearLayout) findViewById(R.id.smsMessageLayout);
		ml.setVisibility(View.GONE);
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.ViewFlipper);
		vf.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_left));
		Integer i=vf.getDisplayedChild();
		backMapping.put(4, i);
		changePage(9);		
	}	
	
	/**
	 * Switches the order page between the time-choice buttons and the action buttons. With
	 * hide_price set to "1" the price is hidden only during time choice, and switching to actions
	 * always shows it again.
	 */
	public void showOrderChoiseTime(final boolean time_choise) {
		LinearLayout tl = (LinearLayout) findViewById(R.id.timeChoiseLayout);
		LinearLayout al = (LinearLayout) findViewById(R.id.orderActionLayout);
		TextView orderPrice = (TextView) findViewById(R.id.orderPriceTextView);
		if (time_choise) {
			tl.setVisibility(View.VISIBLE);
			al.setVisibility(View.GONE);
			if (preferences.getString("hide_price", "0").equals("1")) {
				orderPrice.setVisibility(TextView.GONE);
			}
		} else {
			orderPrice.setVisibility(TextView.VISIBLE);
			tl.setVisibility(View.GONE);
			al.setVisibility(View.VISIBLE);
		}
	}
	
    public void orderTimeChoise(View v) {
    	
    	((Button) findViewById(R.id.rejectOrderButton)).setVisibility(View.INVISIBLE);
    	
    	Button b = (Button) v;
    	// The button label is taken as whole minutes, so "15" sets the timer to 900 seconds;
    	// labels come from loadOrderTimes and must be integers.
    	Integer t = Integer.parseInt((String) b.getText());
    	showOrderChoiseTime(false);
    	orderTimer.setConfirmState(true);
    	orderTimer.stop();
    	orderTimer.setSeconds(t*60);
    	try {
			skatService.setOrderTime(t);
		} catch (RemoteException e) {
			e.printStackTrace();
		}    	
    }   
    
    public void orderOnplace(View v) {
    	((Button) findViewById(R.id.onplaceButton)).setVisibility(View.GONE);
    	orderTimer.stop();
    	// After arrival the timer is set to 600 seconds (10 minutes) before the service is told.
    	orderTimer.setSeconds(10*60);
   		try {
			skatService.onplaceOrder();
		} catch (RemoteException e) {
			e.printStackTrace();
		} 	
    }

    public void orderStart(View v) {    	
    	// Switches to the taxometer page and stops the order timer before the service starts the
    	// order.
    	changePage(2);
    	orderTimer.stop();
    	Button closeButton = (Button)findViewById(R.id.taxometrCloseButton);
    	closeButton.setVisibility(Button.GONE);
    	try {
    		orderTimer.stop();
			skatService.startOrder();
		} catch (RemoteException e) {
			e.printStackTrace();
		}     	
    }

    public void orderMessage(View v) {
    	// Back from the message list returns to page 11, and the recipient is preset to "0".
    	backMapping.put(4, 11);    	
    	changePage(9);
        EditText msgToEdit = (EditText) findViewById(R.id.msgToEdit);
    	msgToEdit.setText("0");
    }    
   
	public void registerFreeOrdersClickListener() {
		ListView fo = (ListView) findViewById(R.id.freeOrderListView);
		OnItemClickListener listener = new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        		// The tapped row is looked up in freeorders_index and sent as "$FORD;" followed by
        		// the order id.
        		Integer foid=freeorders_index.get(pos);
				Log.d("SKAT", "Выбран свободный заказ: "+pos+" "+foid);
				try {
					skatService.sendCommand("$FORD;"+ foid.toString());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
        	}
        };
        fo.setOnItemClickListener(listener);	
	}
	
	public void registerResOrdersClickListener() {
		ListView resords = (ListView) findViewById(R.id.reservView);
		OnItemClickListener listener = new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            	// The id is kept in the foid field because the confirmation dialog reads it only
            	// when Yes is pressed.
            	foid = resorders_index.get(pos);
            	showReservDialog();
            	}
        };
        resords.setOnItemClickListener(listener);
	}
	
	/**
	 * Posts the configured login and password, URL-encoded as UTF-8, as a login form to the
	 * /mobile/ path of the configured server in the embedded browser, then shows page 13. An empty
	 * server setting only shows a toast.
	 */
	public void openStatistic(View w) throws IOException, ClientProtocolException {
		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		   String ms = prefs.getString("mainServer","");
		   String un = prefs.getString("login","");
		   String pw = prefs.getString("password","");
		if (ms.equals("")) {
			Toast.makeText(this,
					"Не указан сервер в настройках приложения",
					Toast.LENGTH_SHORT).show();
		}else {
			String URL_STRING = "https://"+ms+"/mobile/";
			WebView mWebView = (WebView) findViewById(R.id.browser);
			mWebView.postUrl(
					URL_STRING,
					EncodingUtils.getBytes(
							String.format("username=%s&password=%s&this_is_the_login_form=1",
									URLEncoder.encode(un, "UTF-8"), URLEncoder.encode(pw, "UTF-8")),"BASE64"));
			changePage(13);	
		}
	}	
	
	/**
	 * Same form post as openStatistic, but to the /mobile/ads/ path.
	 */
	public void openAds(View v) throws IOException, ClientProtocolException {
		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		   String ms = prefs.getString("mainServer","");
		   String un = prefs.getString("login","");
		   String pw = prefs.getString("password","");
		   if (ms.equals("")) {
				Toast.makeText(this,
						"Не указан сервер в настройках приложения",
						Toast.LENGTH_SHORT).show();
			}else {
				String URL_STRING = "https://"+ms+"/mobile/ads/";
				WebView mWebView = (WebView) findViewById(R.id.browser);
				mWebView.postUrl(
						URL_STRING,
						EncodingUtils.getBytes(
						String.format("username=%s&password=%s&this_is_the_login_form=1",
								URLEncoder.encode(un, "UTF-8"), URLEncoder.encode(pw, "UTF-8")),"BASE64"));
				changePage(13);	
		    }
	}
	
	/**
	 * Opens a fixed address in the external browser instead of the embedded page.
	 */
	public void openUpdate(View v) {
		String URL = "http://a.dispatch.example/";
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		startActivity(browserIntent);		
	}
	
	public void timeSelectTimeout() {
	}
	
	public void clientNotOutClick(View v) {
		((Button)findViewById(R.id.clientNotOutButton)).setVisibility(View.GONE);
		try {
			skatService.clientNotOut();
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}
	
	public void rejectOrderClick(View v) {
		try {
			skatService.orderReject();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		changePage(1);		
	}

	public void resConfirmClick(View v) {		
		try {
			skatService.cfrmReservOrder();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		changePage(1);
	}
	
	public void resRejectClick(View v) {
		try {
			skatService.rejectReservOrder();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Clearing the id makes the main menu and changePage treat the driver as having no
		// reserved order.
		currentResOrder = "";
		changePage(1);
	}
	
	public void resOrderMessage(View v) {
		// Back from the message list returns to page 12, the reserved order page.
		backMapping.put(4, 12);
    	changePage(9);
        EditText msgToEdit = (EditText) findViewById(R.id.msgToEdit);
    	msgToEdit.setText("0");		
	}	
	
	/**
	 * Turns the reserved order into the current order: the reserved details are copied to the
	 * order page, the timer is set to 600 seconds, page 11 shows the action buttons, and reject
	 * and not-out stay hidden.
	 */
	public void resOrderOnplace(View v) {
		try {
			skatService.reservOrderOnPlace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		currentResOrder = "";
		TextView rclient = (TextView) findViewById(R.id.resClientTextView);
	    TextView rsrc = (TextView) findViewById(R.id.resSrcTextView);
	    TextView rcomment = (TextView) findViewById(R.id.resCommentTextView);
	    TextView client = (TextView) findViewById(R.id.clientTextView);
	    TextView src = (TextView) findViewById(R.id.srcTextView);
	    TextView comment = (TextView) findViewById(R.id.commentTextView);
	    
	    client.setText(rclient.getText());
	    src.setText(rsrc.getText());
	    comment.setText(rcomment.getText());
		
	    ((Button) findViewById(R.id.onplaceButton)).setVisibility(View.GONE);
    	orderTimer.stop();
    	orderTimer.setSeconds(10*60);
	    changePage(11);
	    Button rejBtn = (Button) findViewById(R.id.rejectOrderButton);
	    rejBtn.setVisibility(View.INVISIBLE);
	    Button notOutBtn = (Button) findViewById(R.id.clientNotOutButton);
	    notOutBtn.setVisibility(View.INVISIBLE);
	    showOrderChoiseTime(false);

}
	
	/**
	 * Opens the taxometer page with its close button hidden and clears the reserved order before
	 * the service starts it.
	 */
	public void resOrderStart(View v) {    	
    	changePage(2);
		Button closeButton = (Button)findViewById(R.id.taxometrCloseButton);
		closeButton.setVisibility(Button.GONE);
		currentResOrder = "";
		try {
			skatService.reservOrderStart();
		} catch (RemoteException e) {
			e.printStackTrace();
		}    	
    }	
	
	private void showAuthDialog() {
		showDialog(LOGIN_DIALOG_ID);
	}
	
	public void onLoginOk(View w) {
		Log.d("skat","login button click ok");
	}
	
		/**
		 * Checks whether the navigator package named in the intent has an activity for its
		 * show-point action. If it does not, the store listing is opened through the market scheme
		 * instead; otherwise the point is passed as lat and lon extras with zoom 15.
		 */
		public void startNavigator(double lat, double lon) {
			Intent intent = new Intent(
					"ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP");
			intent.setPackage("ru.yandex.yandexnavi");

			List<ResolveInfo> infos = this.getPackageManager()
					.queryIntentActivities(intent, 0);
			if ((infos == null) || (infos.size() == 0)) {
				intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse("market://details?id="
						+ "ru.yandex.yandexnavi"));
			} else {
				intent.putExtra("lat", lat); // Широта
				intent.putExtra("lon", lon); // Долгота
				intent.putExtra("zoom", 15);
			}
			startActivity(intent);
		}
		
	/**
	 * Uses the pickup coordinates stored by orderDetails.
	 */
	public void startSrcNavigator(View view) {
						startNavigator(srcLat, srcLon);
	}
		
	/**
	 * Uses the destination coordinates stored by orderDetails.
	 */
	public void startDstNavigator(View view) {
			startNavigator(dstLat, dstLon);
	}
	
}
