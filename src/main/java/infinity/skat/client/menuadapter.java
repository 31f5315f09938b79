/*
 * Feeds the main menu grid from two parallel constant arrays, with one icon and one title per
 * position. getCount follows the icon array, so both arrays must keep the same length and order.
 * getItem returns null, so a click is identified by its position; the tests tap position 2 to open
 * reserve orders.
 */
package infinity.skat.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Пункты главного меню в порядке экранов: стоянки, таксометр, предварительные заказы,
 * сообщения, дополнительно.
 */
public class menuadapter extends BaseAdapter {
	/**
	 * The index here is the menu position; reordering this array without reordering titles
	 * mismatches icon and caption.
	 */
	private static final int[] icons = { R.drawable.regions, R.drawable.taxometr,
			R.drawable.calendar, R.drawable.messages, R.drawable.settings };
	private static final int[] titles = { R.string.regions, R.string.taxometr,
			R.string.reservorders, R.string.messages, R.string.advanced };
	private Context mContext;

	public menuadapter(Context c) {
		mContext = c;
	}

	public int getCount() {
		return icons.length;
	}

	public Object getItem(int position) {
		// There is no item object; callers use the position, which getItemId also returns.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// A view is inflated only when no recycled one is given; both fields are reset below
			// either way.
			v = LayoutInflater.from(mContext).inflate(R.layout.menuicon, parent, false);
		}
		((ImageView) v.findViewById(R.id.icon_image)).setImageResource(icons[position]);
		((TextView) v.findViewById(R.id.icon_text)).setText(titles[position]);
		return v;
	}
}
