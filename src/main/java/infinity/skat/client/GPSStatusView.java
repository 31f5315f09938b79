/*
 * Draws one column per GPS satellite, with its PRN number along the top edge and its
 * signal-to-noise ratio along the bottom. The prn and snr lists are parallel, index-aligned, and
 * satCount is kept equal to their length. Data arrives either through processStatus, which
 * rebuilds both lists from a GpsStatus and requests a redraw, or through clearSatellites followed
 * by addSatellite calls. Those two methods do not invalidate, so the caller must trigger the
 * redraw.
 */
package infinity.skat.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Класс отображения параметров спутников
 *
 */
public class GPSStatusView extends View {
	private static final String TAG = "skat";

	private Paint mTextPaint;
	private Paint mDiagramPaint;

	private List<Float> snr = new ArrayList<Float>();
	private List<Integer> prn = new ArrayList<Integer>();
	/**
	 * Must match the size of both lists, because onDraw reads exactly this many entries from each.
	 */
	private int satCount;
	private int mAscent;

	public GPSStatusView(Context context) {
		super(context);
		initView();
	}

	public GPSStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(16);
		mTextPaint.setColor(0xFFFF0000);
		// Ascent is negative, so drawing at y = 0 - mAscent puts the top row's baseline just low
		// enough for the text to fit under the top edge.
		mAscent = (int) mTextPaint.ascent();
		mDiagramPaint = new Paint();
		mDiagramPaint.setColor(0xFF00FF00);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "Width spec: " + MeasureSpec.toString(widthMeasureSpec));
		Log.d(TAG, "Height spec: " + MeasureSpec.toString(heightMeasureSpec));

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int width = chooseDimension(widthMode, widthSize);
		Log.d(TAG, String.format("setDimension %d,%d", width, (width / 3)));
		// Height is one fifth of the width, e.g. an unspecified width of 280 gives a 280 x 56
		// view.
		setMeasuredDimension(width, width / 5);
	}

	/**
	 * Возвращает размер по заданной моде и размере
	 */
	private int chooseDimension(int mode, int size) {
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else { // (mode == MeasureSpec.UNSPECIFIED)
			// Used only when the parent imposes no limit on the width.
			return getPreferredSize();
		}
	}

	// В случае неспецифицированого размера, пытаемся получить лучший
	private int getPreferredSize() {
		return 280;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//если нет спутников не рисуем
		if ( satCount == 0) return;
		
		//найдем ширину столбца
		int col_width = ((this.getWidth() - this.getPaddingLeft()*2) - (satCount-1)*3) / satCount;
		// Column width for a 480 px view with 10 px left padding and 5 satellites: (480 - 20 - 4 *
		// 3) / 5 = 89.
		Log.d(TAG,"Ширина столбца: "+col_width);
		for (int i = 0; i < satCount; i++) {
			float ypos = 0 - mAscent;
			canvas.drawText(prn.get(i).toString(), getPaddingLeft()+i*col_width, ypos, mTextPaint);
			canvas.drawText(snr.get(i).toString(), getPaddingLeft()+i*col_width, this.getHeight(), mTextPaint);
		}
	}

	/**
	 * Разбираем объект статуса gps
	 * @param status
	 */
	public void processStatus(GpsStatus status) {
		// Clearing first keeps satellites from an earlier status from lingering in the lists.
		satCount = 0;
		snr.clear();
		prn.clear();
		Iterable<GpsSatellite> sats = status.getSatellites();
		Iterator<GpsSatellite> satI = sats.iterator();
		while (satI.hasNext()) {
			GpsSatellite gpssat = satI.next();
			snr.add(gpssat.getSnr());
			prn.add(gpssat.getPrn());
			satCount++;
		}
		// Schedules onDraw so the new values appear on screen.
		this.invalidate();
	}
	/**
	 * Очищаем массивы. Начинаем получать новые значени
	 */
	public void clearSatellites() {
		// Does not invalidate, so the view keeps its old picture until it is redrawn.
		satCount = 0;
		snr.clear();
		prn.clear();
	}
	/**
	 * Добавляем спутник и его параметры
	 */
	public void addSatellite(int prn, float snr) {
		this.snr.add(snr);
		this.prn.add(prn);
		satCount++;
	}
}
