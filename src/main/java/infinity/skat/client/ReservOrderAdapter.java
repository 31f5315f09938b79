/*
 * Holds reserve orders as five-string rows in arrival order. addOrder turns the rate into a price
 * line and appends the row, and getView copies the row's fields into the list item's text views.
 * The row order is time, source, destination, price, comment, and getView reads the same indexes.
 */
package infinity.skat.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Список предварительных заказов: время, откуда, куда, стоимость и комментарий.
 */
public class ReservOrderAdapter extends BaseAdapter {
	private Context mContext;
	private List<String[]> orders = new ArrayList<String[]>();

	public ReservOrderAdapter(Context c) {
		mContext = c;
	}

	/**
	 * Only a rate starting with "_" yields a price: "_400" becomes "Стоимость: 400 руб.". Any
	 * other rate, or null, leaves the price line empty.
	 */
	public void addOrder(String time, String rate, String src, String dst, String comment) {
		String price = "";
		if (rate != null && rate.startsWith("_")) {
			price = "Стоимость: " + rate.substring(1) + " руб.";
		}
		// There is no duplicate check, so adding the same order twice lists it twice.
		orders.add(new String[] { time, src, dst, price, comment });
		notifyDataSetChanged();
	}

	public void clear() {
		orders.clear();
		notifyDataSetChanged();
	}

	public int getCount() {
		return orders.size();
	}

	public Object getItem(int position) {
		return orders.get(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable across clear.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.reserv_order_item, parent, false);
		}
		String[] o = orders.get(position);
		((TextView) v.findViewById(R.id.reserv_time)).setText(o[0]);
		((TextView) v.findViewById(R.id.reserv_src)).setText(o[1]);
		((TextView) v.findViewById(R.id.reserv_dst)).setText(o[2]);
		((TextView) v.findViewById(R.id.reserv_price)).setText(o[3]);
		((TextView) v.findViewById(R.id.reserv_comment)).setText(o[4]);
		return v;
	}
}
