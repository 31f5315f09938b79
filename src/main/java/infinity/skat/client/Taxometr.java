/*
 * Runs a taxi meter. Fares are read from the private file "rates" and the chosen fare's parameters
 * are copied into fields. A one-second Timer task then turns the distance, stand time and waiting
 * time into a price and pushes it to SkatService through taxometrUpdate. processCoords feeds GPS
 * fixes in: it adds metres to dist, sets the speed and moving flags that the timer task reads, and
 * switches fares when a RegionMonitor reports the car crossing a fare's region. A second Timer
 * writes the counters as JSON to the private file "taxometrstate", which loadState reads back and
 * stopTaxometr deletes. activate restarts both timers without clearing the counters, so restored
 * values keep growing, while stopTaxometr computes the closing sum with minimum, rounding and
 * discount.
 */
package infinity.skat.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Taxometr {

    /**
     * Context that supplies files and preferences and receives the meter events: rateChanged,
     * taxometrUpdate, taxometrStoped and sendRate.
     */
    private SkatService skat;
    /**
     * Drives UpdateTimeTask once a second. A cancelled java.util.Timer cannot take new tasks, so
     * each start replaces it with a new instance.
     */
    private Timer timer;


    /**
     * All fares in file order; ratesId maps a fare's rateid to its index here.
     */
    private List<Rate> rates;
    private Map<String,Integer> ratesId;

    /**
     * Names of the non-private fares only, offered for choice; choiseRateId maps a position in
     * this list to the fare's index in rates.
     */
    public List<String> choiseRate;
    private Map<Integer,Integer> choiseRateId;


    /**
     * Distance-and-time part of the fare, or the fixed sum in fixMode; the waiting cost is kept
     * apart in wprice.
     */
    private long price;
    private boolean paused;
    /**
     * Speed threshold in km/h: a GPS fix above it counts as moving, and UpdateTimeTask reloads
     * stopTimer at or above it.
     */
    private int standlimit;
    /**
     * Number of one-second ticks the car must stay below standlimit before stand time starts
     * counting.
     */
    private int stoppause;
    /**
     * Countdown of those ticks, reloaded from stoppause whenever speed reaches standlimit;
     * standtime grows only while it is zero.
     */
    public int stopTimer;
    /**
     * Percent added to the per-kilometre part of the fare, e.g. 20 multiplies the km cost by 1.2.
     */
    private int markup;
    /**
     * Rounding step for the total; 0 disables rounding.
     */
    private int aroundto;
    /**
     * Kilometres covered by seatPrice and not billed per km; startFromTime does the same for stand
     * minutes.
     */
    private int startFromKm;
    private int startFromTime;
    
    private int waittime;	// время простоя
    /**
     * Price per minute of stand time beyond startFromTime; waitPrice is per minute of waittime.
     */
    private double timePrice;
    private double waitPrice;

    public long wprice;		// стоимоть времени простоя
    /**
     * Per-km price after km2Start kilometres; seatPrice is the boarding charge added to every
     * non-fixed fare.
     */
    private double km2Price;
    private double seatPrice;


    /**
     * Per-km price for the first km2Start billable kilometres, or for all of them when km2Start is
     * 0.
     */
    private double kmPrice;
    /**
     * Floor for the total. stopTaxometr always applies it outside fixMode; during the ride and on
     * discounts it applies only when showMinPrice is set.
     */
    private double minprice;

    private boolean showMinPrice;
    /**
     * When set, a slow GPS fix drops movemode so stand time can run; resetTaxometr also uses it
     * for the initial stand button state.
     */
    private boolean autoStand;
    /**
     * While set, the fare is price plus wait cost only; loadRate clears it and setFixRate sets it.
     */
    private boolean fixMode;
    /**
     * Enables rounding to aroundto in the running total; stopTaxometr rounds whenever aroundto is
     * positive.
     */
    private boolean aroundPrice;
    private boolean isWaiting; 	// текущий режим таксометра - режим ожидания
    private boolean isFix = false;
    /**
     * Set by startTaxometr and activate, cleared by stopTaxometr and resetTaxometr.
     */
    private boolean _isActive = false;
    private boolean movemode = false; // движмся или стоим - для автоматической остановки
    private boolean showStandButton; // показывать кнопку Стоим

    /**
     * Latest GPS speed in km/h, written by processCoords and read by the timer thread.
     */
    private float speed = 0;
    /**
     * Metres travelled since start: the sum of distances between accepted GPS fixes.
     */
    private float dist = 0;
    /**
     * Kilometre count after which km2Price replaces kmPrice; 0 disables the second rate.
     */
    private Integer km2Start = 0;
    private Integer discount = null;	// применяемая скидка
    private boolean discountInPercent = false; 	// скидка в процентах

    private Location lastLocation = null; // предыдущая координата

    /**
     * Region id of the current fare. rgnrate is the id of the fare to switch to, and inregion
     * tells whether the fare holds inside (true) or outside (false) that region.
     */
    public Integer region = 0;
    public Integer rgnrate = 0;
	public boolean inregion = true;
    /**
     * First line of the rates file, kept as read.
     */
    public String rateTimeStamp = null;
    
    public RegionMonitor rgnMonitor;	// монитор регионов для переключения тарифа

    private Rate currentRate; 	// текущий тариф
    private int freeWaitTime = 10;	// время бесплатного ожидания

    private Timer saveStateTimer; 	// таймер для записи текущего состояния таксометра
    /**
     * SystemClock.elapsedRealtime of the last GPS fix, 0 before the first; used only for the
     * logged speed estimate.
     */
    long lastCoord = 0;

    private Integer saveInterval = 15;	// интервал сохранения состояния таксометра, секунды

    /**
     * Creates both timers idle and an empty fare list; loadRates must run before any fare can be
     * chosen or set.
     */
    public Taxometr(SkatService skat){
        this.skat = skat;
        this.timer = new Timer();
        this.saveStateTimer = new Timer();
        this.rates = new ArrayList<Rate>();
        this.ratesId = new HashMap<String,Integer>();

        this.choiseRate = new ArrayList<String>();
        this.choiseRateId = new HashMap<Integer,Integer>();

        this.rgnMonitor = new RegionMonitor(skat);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(skat);
        // Replaces the field default with the preference, stored as a string of seconds; a
        // non-numeric value makes parseInt throw and the constructor fail.
        this.saveInterval = Integer.parseInt(prefs.getString("taxometrsave_interval", "10"));
        
    }
    // загрузка тарифов
    public boolean loadRates(){
        // Clears everything from a previous load so repeated calls do not duplicate fares.
        rates.clear();
        ratesId.clear();
        choiseRate.clear();
        choiseRateId.clear();
        currentRate = null;
        String str;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(skat.openFileInput("rates"),"UTF-8"));
            // The first line is a timestamp, not a fare; every following line is one fare.
            rateTimeStamp = reader.readLine();

            // do reading, usually loop until end of file reading
            int index = 0;
            str = reader.readLine();
            while (str != null){
                Rate rate = new Rate();
                rate.loadFromString(str);
                rates.add(rate);
                // A duplicate rateid overwrites the earlier entry, so setRate finds the last fare
                // with that id.
                ratesId.put(rate.rateid,index);

                // Private fares are indexed for setRate and region switching but not offered for
                // choice. The first public fare becomes current, which also notifies SkatService.
                if (!rate.isPrivate) {
                    if (currentRate == null) {
                        currentRate = rate;
                        loadRate(currentRate); // устанавливаем первый публичный тариф
                    }
                    choiseRate.add(rate.name); 	// в список для выбора
                    // Key is the position among public names, value the index in rates, so list
                    // position 2 may map to index 5 when private fares precede it.
                    choiseRateId.put(choiseRate.size() - 1, index); // что бы узнать id на уровне линейного списка
                }

                str = reader.readLine();
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("skat","Ошбика при загрузке тарифов");
            return false;
        }finally{
            if (reader != null){
                try{
                    reader.close();
                }catch(IOException e){
                    e.printStackTrace();
                    Log.i("skat","Ошбика при закрытии файла тарифов");
                    // A failed close makes the method return false even after a complete read.
                    return false;
                }
            }
        }
        // With no public fare the first fare is used. If the file held no fares, get(0) throws,
        // the error is logged and currentRate stays null while the method still returns true.
        if (choiseRateId.size() == 0){
            try{
                currentRate = rates.get(0);
                loadRate(currentRate);
            }catch(Exception e){
                Log.d("skat","ошибка при загрузке тарифа по умолчанию");
            }

        }
        return true;
    }
    // выбор тарифа по номеру в списке choiseRate
    public void rateChoised(int num){
        Log.d("skat","Выбран тариф "+num);
        // num is a position in choiseRate; an unknown position makes get return null, and unboxing
        // it throws.
        Rate rate = rates.get(choiseRateId.get(num));
        loadRate(rate);
    }

    // установка тарифа по идентификатору
    public void setRate(String rateId){
        Log.d("SKAT","Устанавливаем тариф с идетрификатором: "+rateId);
        if (rateId != null) {
            // Unknown ids are only logged; nothing changes and no state is saved.
            Integer index = ratesId.get(rateId);
            Rate rate = (index == null) ? null : rates.get(index);
            if (rate == null) {
                Log.d("skat", "Тариф с таким идентификатором не найден");
            } else {
                loadRate(rate);
                saveState();
            }
        }

    }

    /**
     * dist, standtime and waittime are kept. Since each tick reprices these totals, a switch
     * applies the new fare to the whole ride so far. Also points the region monitor at the fare's
     * region, or clears it for region 0 or less, and reports the fare to SkatService.
     */
    private void loadRate(Rate rate){
        Log.d("skat","загружаем тариф "+rate.name);
        currentRate = rate;
        kmPrice = rate.kmPrice;
        timePrice = rate.timePrice;
        seatPrice = rate.seatPrice;
        standlimit = rate.standlimit;
        stoppause = rate.stoppause;
        markup	= rate.markup;
        minprice = rate.minprice;
        showMinPrice = rate.showMinPrice;
        autoStand = rate.autoStand;
        aroundPrice = rate.aroundPrice;
        aroundto = rate.aroundto;
        startFromKm = rate.startFromKm;
        startFromTime = rate.startFromTime;
        // Any fare load leaves fixed-sum mode.
        fixMode = false;

        // доп. параметры тарифа
        freeWaitTime = rate.freeWaitTime;
        waitPrice = rate.waitPrice;
        km2Price = rate.km2Price;
        km2Start = rate.km2Start;

        // параметры переключения тарифа
        rgnrate = rate.rgnrate;
        inregion = rate.inregion;
        region = rate.region;
        if (region > 0){
        	rgnMonitor.setRegion(region.toString());
        }else{
        	rgnMonitor.setRegion(null);
        }
        

        skat.rateChanged(rate.name,String.format("%.2f", kmPrice),String.format("%.2f", timePrice));
    }
    // переключение таксометра в фиксированный режим
    public void setFixRate(Integer summ){
        Log.d("skat","active: "+_isActive+" fixMode: "+fixMode);
        // A running metered ride cannot be switched to a fixed sum; before start, or while already
        // fixed, the sum is set or replaced.
        if ((_isActive == true) && (fixMode == false)){
            Log.d("skat","Таксометр уже запущен, игнорируем переход в фиксированный режим");
        }else{
            Log.d("skat","Устанавливаем фиксированный тариф: "+summ.toString());
            // UpdateTimeTask uses this fixed sum as is, adding only the wait cost.
            price = summ.intValue();
            fixMode = true;
            skat.rateChanged("Фиксированный","0","0");
        }

    }

    public void setFixMode(boolean fix){
        isFix = fix;
    }

    public boolean isActive(){
        return this._isActive;
    }

    /**
     * Both timers are dead afterwards; only activate or startTaxometr create new ones.
     */
    public void killTimers(){
        Log.d("skat","Убиваем все таймеры таксометра");
        try{
            timer.cancel(); timer.purge();
        }catch(Exception e){};

        try{
            saveStateTimer.cancel(); saveStateTimer.purge();
        }catch(Exception e){};
    }
    // запуск вруную
    public void activate(){
        // Keeps dist, standtime, waittime and the waiting flag, so counting resumes from their
        // current values. Clearing lastLocation makes the next fix only set a start point instead
        // of adding the distance covered while inactive.
        lastLocation = null;
        _isActive = true; // таксометр не дает включить фиксированный тариф, если он уже запущен
        Log.d("skat","запускаем таксометр напрямую. режим ожидания: "+isWaiting);
        paused = false;
        try{
            timer.cancel(); timer.purge();
        }catch(Exception e){};

        timer = new Timer();
        // First tick runs at once, then every 1000 ms.
        timer.schedule(new UpdateTimeTask(), 0, 1000);
        // In fixMode the display keeps the fixed label set by setFixRate.
        if ((currentRate != null) && (!fixMode)){
            skat.rateChanged(currentRate.name,String.format("%.2f", currentRate.kmPrice),String.format("%.2f", currentRate.timePrice));
        }
        // сохранение состояния таксометра
        try{
            saveStateTimer.cancel(); saveStateTimer.purge();
        }catch(Exception e){};

        Log.d("skat","Запускаем таймер сохранения состояния таксометра: "+ saveInterval);
        saveStateTimer = new Timer();
        // First save comes one interval after start, e.g. 10 s with the default preference.
        saveStateTimer.schedule(new SaveStateTimeTask(), saveInterval*1000, saveInterval*1000);
        //---- end /сохранение состояния таксометра---
    }
    // обработка отдельной координаты.
    public void processCoords(Location location) {
        // Only fixes from the "gps" provider are used; other fixes change no state.
        if ((location.getProvider() != null) && (location.getProvider().toLowerCase().equals("gps"))) {
            try {
                // Location speed is in metres per second; multiplying by 3.6 gives km/h, e.g. 10
                // m/s becomes 36.
                speed = location.getSpeed() * 3600 / 1000; // должно быть в км/час
            } catch (Exception e) {
            }

            double cdist = 0;
            double myspeed = 0; // скорость, расчитаная в лоб, для дебага

            if (lastLocation != null) {
                Log.d("skat", location.getProvider() + " p: " + paused + " speed: " + speed + "(" + standlimit + ")" + " lon,lat " + location.getLongitude() + "," + location.getLatitude() + " fix: " + isFix + " dist:" + dist + " last:" + lastLocation.getLongitude() + "," + lastLocation.getLatitude());

                cdist = location.distanceTo(lastLocation);
                if (lastCoord != 0) {
                    // Metres per millisecond times 3600 is km/h; this estimate is only logged.
                    myspeed = 3600 * cdist / (SystemClock.elapsedRealtime() - lastCoord);
                }
                Log.d("skat", "myspeed: " + myspeed + " speed: " + speed + " dist: " + cdist + " time: " + (SystemClock.elapsedRealtime() - lastCoord) / 1000.0);
            } else {
                Log.d("skat", "lastLocation is null");
            }

            // While paused or on the first fix the point is only stored, so no distance is added.
            if ((!paused) && (lastLocation != null)) {
                // Moving: the whole segment counts, movemode blocks stand time, and the stand
                // button is hidden.
                if (speed > standlimit) {
                    dist += cdist;
                    movemode = true; // авто движется
                    showStandButton = false;
                    lastLocation = location;
                } else {
                    // Between 1 km/h and standlimit the segment still counts. Fixes at or below 1
                    // km/h add nothing, so jitter of a standing car does not grow dist.
                    if (speed > 1) {
                        dist += cdist;
                    }
                    lastLocation = location;
                    // Without autoStand movemode stays as it was, so after driving, stand time
                    // starts only through activateStandMode.
                    if (autoStand) {
                        movemode = false;
                    }
                    showStandButton = true;
                }
            } else {
                lastLocation = location;
            }

            // проверка попадания в регион монитора корреспонденции тарифа
            if (rgnMonitor.isActive() && !fixMode){
            	boolean inreg = rgnMonitor.coordInRegions(location);
            	Log.d("skat","Попадание в регион: "+inreg);
            	// A fare that holds inside its region switches to rgnrate when the car leaves; the
            	// next branch does the opposite for a fare that holds outside. setRate replaces
            	// region, rgnrate and inregion with the new fare's values, so the next fix is
            	// tested against the new fare.
            	if (!inreg && inregion){
            		Log.d("skat","Выход за пределы региона тарифа, переключаем тариф");
            		setRate(rgnrate.toString());
            		try{
            			// A failure reporting the new fare id is logged and does not undo the
            			// switch.
            			skat.sendRate(getCurrentRateId());
            		}catch(Exception e){
            			Log.d("skat","Ошибка при сообщении о смене тарифа");
            		}
            	}else if (inreg && !inregion){
            		Log.d("skat","Выход за пределы региона тарифа, переключаем тариф");
            		setRate(rgnrate.toString());
            		try{
            			skat.sendRate(getCurrentRateId());
            		}catch(Exception e){
            			Log.d("skat","Ошибка при сообщении о смене тарифа");
            		}
            	}
            }else{
            	Log.d("skat","определение региона тарифа неактивно");
            }
            // ---------end / проверка попадания в регион монитора корреспонденции тарифа-------
            lastCoord = SystemClock.elapsedRealtime();
        } else {
            Log.d("skat", "Игнорируем координату не от GPS приемника");
        }
    }

    /**
     * Returns the meter to idle with the first public fare loaded; timers are not touched, and
     * discount and wprice keep their values.
     */
    public void resetTaxometr(){

        Log.d("skat","Сбрасываем таксометр");
        price = 0;
        dist = 0;
        standtime = 0;
        waittime = 0;
        paused = false;
        fixMode = false;
        _isActive = false;
        lastLocation = null;
        // With autoStand the car starts as standing and the button hidden until a slow fix;
        // otherwise the car counts as moving and the button is shown.
        if (autoStand){
            Log.d("skat","автоматическая стоянка включена");
            movemode = false;
            showStandButton = false;
        }else{
            Log.d("skat","автоматическая стоянка выключена");
            movemode = true;
            showStandButton = true;
        }

        if (rates.size() > 0) {
            for (int i = 0; i < rates.size(); i++) {
                Rate r = rates.get(i);
                if (!r.isPrivate) {
                    loadRate(r);
                    break;
                }
            }
        }
    }

    /**
     * Starts a new ride. Distance is cleared but standtime and waittime are not; resetTaxometr
     * zeroes those. waitmode true makes ticks count waittime only.
     */
    public void startTaxometr(boolean waitmode){
        dist = 0;
        lastLocation = null;
        isWaiting = waitmode;
        _isActive = true;
        // Saves the cleared distance and the new waiting flag at once rather than at the first
        // periodic save; saveState writes nothing while no fare is loaded.
        saveState();
        Log.d("skat","запускаем таксометр. режим ожидания: "+waitmode);
        paused = false;
        try{
            timer.cancel(); timer.purge();
        }catch(Exception e){};

        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 1000);
        if ((currentRate != null) && (!fixMode)){
            skat.rateChanged(currentRate.name,String.format("%.2f", currentRate.kmPrice),String.format("%.2f", currentRate.timePrice));
        }
        // сохранение состояния таксометра
        try{
            saveStateTimer.cancel(); saveStateTimer.purge();
        }catch(Exception e){};

        Log.d("skat","Запускаем таймер сохранения состояния таксометра: "+ saveInterval);
        saveStateTimer = new Timer();
        saveStateTimer.schedule(new SaveStateTimeTask(), saveInterval*1000, saveInterval*1000);
        //---- end /сохранение состояния таксометра---
    }

    public void setPaused(){
        // A second call resumes. While paused no distance or stand time accumulates, but waittime
        // still grows in waiting mode.
        paused =!paused;
    }

    /**
     * Ends the ride and returns the sum as int after minimum, rounding and discount, also
     * reporting it with a label to SkatService. The state file is deleted, but the counters are
     * left for resetTaxometr.
     */
    public int stopTaxometr(){

        Log.d("skat","Останавливаем таксометр "+String.format("Ожидание %d (%d)",waittime,wprice));
        long p; 	// стоимость, которую возвращает метод
        long price = this.price;
        _isActive = false;
        timer.cancel();
        timer.purge();
        try{
            saveStateTimer.cancel(); saveStateTimer.purge(); // остановка сохранения состояния таксометра
        }catch(Exception e){};

        if (fixMode){
            p = price;
            p += wprice; 	// стоимость времени ожидания
        }else if (price < minprice){
            p = (long) minprice;

            p += wprice; 	// стоимость времени ожидания
        }else{
            p = price;
            p += wprice; 	// стоимость времени ожидания
        }

        // Rounds half up to a multiple of aroundto, even with aroundPrice off: 115 with aroundto
        // 10 gives h 11, l 5, and 5 is not below 5, so 120; 114 would give 110.
        if (aroundto > 0){
            long h = p / aroundto;
            long l = p % aroundto;
            Log.d("skat",String.format("Округление стоимости p=%d, h=%d, l=%d, k=%f",p,h,l,(float)aroundto/2));
            if (l < (((float)aroundto)/2)){
                p = h*aroundto;
            }else{
                p = (h+1)*aroundto;
            }
        }


        String wlabel = null;

        if (waittime > 0){

            // e.g. waittime 125 gives minutes 2 and seconds 5, shown as 02:05.
            int wsec = waittime % 60;
            int wminutes = waittime / 60;

            wlabel = String.format("Ожидание %02d:%02d",wminutes,wsec);
        }

        // Deleted before reporting, so a later loadState finds no ride to resume.
        deleteState();

        // The label shows the undiscounted total and the discount in percent or roubles, followed
        // by the wait line when there is one.
        if (discount != null){
            long discountprice = (long) getDiscountPrice(p);
            String discountLabel;
            if (discountInPercent){
                discountLabel = String.format("Сумма без скидки: %d. Cкидка %d%%",p,discount);
            }else{
                discountLabel = String.format("Сумма без скидки: %d. Cкидка %d руб",p,discount);
            }

            if (wlabel != null) discountLabel += "\n"+wlabel;
            skat.taxometrStoped(discountprice,discountLabel);
            return (int)discountprice;
        }else{
            skat.taxometrStoped(p,wlabel);
            return (int) p;
        }
    }

    public int getDistance(){
        return (int)dist;
    }

    public int getStandSeconds(){
        return standtime;
    }

    /**
     * "15%" sets a 15 percent discount, "50" a fixed 50, and null removes it. Text that is not an
     * integer makes parseInt throw NumberFormatException after discountInPercent has already been
     * changed.
     */
    public void setDiscount(String d){
        Log.i("skat","Устанавливаем дисконт "+d);
        if (d == null) {
            discount = null;
        } else {
            String md = d;
            if (d.endsWith("%")){
                discountInPercent = true;
                md = d.substring(0, d.length()-1);
            }else{
                discountInPercent = false;
            }
            discount = Integer.parseInt(md);
        }
    }

    /**
     * In percent, 250 with 10 gives 225. As a fixed amount, 250 minus 50 gives 200, but a discount
     * of 300 would reach -50, so the full 250 is kept. With showMinPrice the result is then raised
     * to minprice.
     */
    public double getDiscountPrice(long price){
        Log.d("skat","input price "+price);
        double res;
        if (discount == null){
            res = price;
        }else {
            if (discountInPercent) {
                res = price * ((100 - discount)/100.0);
                Log.d("skat","скидка в процентах "+discount+" "+res);
            } else {
                res = price - discount;
                if (res <= 0) {
                    res = price;
                }
            }
            if (showMinPrice) {
                if (res < minprice) {
                    res = minprice;
                }
            }
            Log.d("skat","Сумма со скидкой: "+res);
        }
        return res;

    }

    /**
     * Seconds counted by UpdateTimeTask while the car stands, is not paused and the stoppause
     * countdown has run out.
     */
    private int standtime; // продолжительность стоянки в секундах

    /**
     * Without autoStand this is the only way to stop movemode after driving; a fix above
     * standlimit sets it again.
     */
    public void activateStandMode(){
        movemode = false;
    }

    public int getFreeWaitTime(){
        return freeWaitTime;
    }

    public void setWaitMode(boolean w){
        isWaiting = w;
    }

    // возвращает id текущего тарифа
    public String getCurrentRateId(){
        // Returns "1" when no fare is loaded.
        return (currentRate == null) ? "1" : currentRate.rateid;
    }

    /**
     * Runs once a second on the Timer's own thread and recomputes the whole fare from the totals
     * each time, so no price is accumulated tick by tick. In waiting mode it only adds a second to
     * waittime and sends no update.
     */
    class UpdateTimeTask extends TimerTask
    {
        public void run()
        {
            if (isWaiting){
                waittime++;
                Log.d("skat","режим ожидания таксометра. время "+waittime);
            }else{
                long oldPrice = price;
                // Any tick at or above standlimit restarts the countdown; e.g. stoppause 5 needs
                // five slow ticks before standtime moves.
                if (speed >= standlimit){
                    stopTimer = stoppause;
                }else if (stopTimer > 0){
                    stopTimer--;
                }

                // со скоростью ноль на протяжении времени stopTimer таймер стоянки не работает
                if ((movemode == false) && (paused == false) && (stopTimer == 0)){
                    // Stand time needs all three: not moving, not paused, and the countdown at
                    // zero.
                    standtime++; // обновление таймера стоянки
                }

                long p;
                if (!fixMode){
                    // Free minutes and the kilometres covered by seatPrice are subtracted and
                    // clamped at zero. Example: standtime 300 s and startFromTime 2 give st 3;
                    // dist 5000 and startFromKm 1 give fd 4.
                    double st = standtime/60.0 - startFromTime;	// время за исключением бесплатного
                    double kms = dist / 1000.0;
                    double fd = dist / 1000.0 - startFromKm;	// дистанция без канилометров со стартовой платой
                    if (st < 0){
                        Log.d("skat","Не считаем время стоянки: "+st);
                        st = 0;
                    }
                    if (fd < 0){
                        Log.d("skat","Не считаем первые километры: "+fd);
                        fd = 0;
                    }
                    double wt = (double) waittime/60.0;
                    double dprice;

                    // если установлен порог для второго километра, то начиная с которого мы платим второй километр
                    if ((km2Start > 0) && (kms > km2Start) && ((fd-km2Start) > 0)){
                        Log.d("skat","стоимость км2 "+km2Price);
                        // Past km2Start, the first km2Start billable km use kmPrice and the rest
                        // km2Price, both with markup. E.g. fd 5, km2Start 3 and markup 0 give
                        // 3*kmPrice + 2*km2Price, plus time and seat.
                        dprice = (timePrice * st) + (1+(markup/100.0)) * (fd - km2Start) * km2Price + (1+(markup/100.0)) * km2Start * kmPrice + seatPrice;
                    }else{
                        Log.d("skat","стоимость км1 "+kmPrice);
                        // E.g. timePrice 10, st 3, fd 4, kmPrice 20, markup 0 and seatPrice 100
                        // give 30 + 80 + 100 = 210.
                        dprice = (timePrice * st) + (1+(markup/100.0)) * fd * kmPrice + seatPrice;
                    }

                    // Truncated to whole units: waitPrice 5 and 90 s of waittime give 7.
                    wprice = (long) (waitPrice * wt); // стоимость простоя
                    price = (long) dprice;

                    // The minimum lifts only the metered part; the wait cost is added on top
                    // either way.
                    if (showMinPrice){
                        if (price < minprice){
                            p = (long) minprice;
                            p+=wprice;
                        }else{
                            p = price;
                            p += wprice;
                        }
                    }else{
                        p = price;
                        p += wprice;
                    }

                    // округление стоимости
                    if (aroundPrice){
                        if (aroundto > 0) {
                            long h = p / aroundto;
                            long l = p % aroundto;
                            // Half-up rounding: with aroundto 10, 214 gives 210 and 215 gives 220.
                            if (l < (((double) aroundto) / 2.0)) {
                                p = h * aroundto;
                            } else {
                                p = (h + 1) * aroundto;
                            }
                        }
                    }

                }else{
                    // фиксированный тариф
                    double wt = (double) waittime/60.0;
                    wprice = (long) (waitPrice * wt); // стоимость простоя
                    // In fixed mode only the wait cost is added to the agreed sum.
                    p = price + wprice;
                }

                try{
                    // The discounted total is displayed while the label carries the undiscounted
                    // one.
                    if (discount != null){
                        long discountprice = (long) getDiscountPrice(p);
                        String discountLabel;
                        if (discountInPercent){
                            discountLabel = String.format("Сумма без скидки: %d. Cкидка %d%%",p,discount);
                        }else{
                            discountLabel = String.format("Сумма без скидки: %d. Cкидка %d руб",p,discount);
                        }
                        Log.d("skat",String.format("d:%.2f t:%d(%d) s:%.1f w:%d (%d)",dist,standtime,stopTimer, speed,waittime,wprice));
                        // Exceptions from the update are printed and swallowed, so the Timer
                        // thread keeps ticking.
                        skat.taxometrUpdate(showStandButton, dist,discountprice,standtime,stopTimer,discountLabel,speed, waittime);
                    }else{
                        Log.d("skat",String.format("d:%.2f t:%d(%d) s:%.1f w:%d (%d) ",dist,standtime,stopTimer, speed,waittime,wprice));
                        skat.taxometrUpdate(showStandButton, dist,p,standtime,stopTimer,null,speed, waittime);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    };



    /**
     * Writes fare id, counters, mode and discount as JSON to "taxometrstate", replacing earlier
     * content. It is called from startTaxometr, setRate and SaveStateTimeTask.
     */
    public void saveState(){

        if (currentRate == null){
            Log.d("skat","тариф не установлен, состояние не сохраняем");
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("rate", currentRate.rateid);
            object.put("distance",dist);
            object.put("fixmode",fixMode);
            object.put("price",price);
            object.put("stand",standtime);
            // With discount null, org.json drops the key, so loadState's inner catch leaves
            // discount unchanged.
            object.put("discount",discount);
            object.put("discountInPercent",discountInPercent);
            object.put("waittime",waittime);
            object.put("iswaiting",isWaiting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(skat.openFileOutput("taxometrstate", Context.MODE_PRIVATE));
            outputStreamWriter.write(object.toString());
            Log.d("skat","сохраняем таксометр\n"+object.toString());
        }
        catch (IOException e) {
            Log.e("skat","Ошибка записи файла состояния таксометра: " + e.toString());
        } finally {
            try {
                if (outputStreamWriter != null) outputStreamWriter.close();
            } catch (IOException e) {}
        }

    }

    /**
     * A missing file is not an error; File.delete then just returns false.
     */
    public void deleteState(){
        Log.d("skat","Удаляем файл состояния таксометра");
        File dir = skat.getFilesDir();
        File file = new File(dir, "taxometrstate");
        file.delete();
    }

    /**
     * Restores counters, fare, fixed mode and discount and returns true; a missing, unreadable or
     * malformed file is logged and gives false. Fields set before a failing key keep their new
     * values, and no timer is started here.
     */
    public boolean loadState(){

        try {
            InputStream inputStream = skat.openFileInput("taxometrstate");
            String json = "";
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                json = stringBuilder.toString();
            }
            Log.d("skat","Читаем состояние таксометра\n"+json);

            // An empty file gives "", which JSONObject rejects with JSONException.
            JSONObject state = new JSONObject(json);
            dist = (float)state.getDouble("distance");
            price = state.getLong("price");
            standtime = state.getInt("stand");
            isWaiting = state.getBoolean("iswaiting");
            waittime = state.getInt("waittime");

            // setRate loads the rate's parameters over the fields read above and saves the state
            // again. Loading a rate ends fixed-sum mode, so the saved mode is read after it.
            setRate(state.getString("rate"));
            fixMode  = state.getBoolean("fixmode");

            try{
                // Missing discount keys throw here and are logged, leaving discount and
                // discountInPercent as they were.
                discount = state.getInt("discount");
                discountInPercent = state.getBoolean("discountInPercent");
            }catch(Exception e){
                Log.d("skat","скидка не загружена");
            }

            return true;

        }
        catch (FileNotFoundException e) {
            Log.e("skat","Файл состояния таксометра не найден: " + e.toString());
        } catch (IOException e) {
            Log.e("skat","Ошибка чтения файла состояния таксометра: " + e.toString());
        }
        catch (JSONException e){
            Log.e("skat", "Ошибка загрузки json состояния таксометра: " + e.toString());
        }
        catch(Exception e){
            Log.e("skat", "Ошибка парсинга файла состояния таксометра: " + e.toString());
        }
        return false;
    }

    /**
     * Periodic save scheduled on saveStateTimer; saveState then runs on that timer's thread.
     */
    class SaveStateTimeTask extends TimerTask {
        public void run()
        {
            saveState();
        }
    }
} // class Taxometr
