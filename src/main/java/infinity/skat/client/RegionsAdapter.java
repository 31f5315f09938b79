/*
 * Backs the stand grid. loadFromFile rebuilds the ordered id list and the id-to-item map from the
 * private "regions" file, and the set methods then change counters or the registration mark by
 * stand id. Every change calls notifyDataSetChanged so the grid redraws. getView picks each cell's
 * counter text and background from the item and the registration state. Positions map to ids
 * through ids, so grid order is file order.
 */
package infinity.skat.client;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Сетка стоянок из файла "regions" (строки "id,название"): машины и свободные заказы на
 * каждой стоянке, стоянка с регистрацией и позиция в ней.
 */
public class RegionsAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Keeps file order for positions, while items gives direct lookup by the id a caller passes.
	 */
	private List<Integer> ids = new ArrayList<Integer>();
	private Map<Integer, RegionItem> items = new HashMap<Integer, RegionItem>();
	/**
	 * Id of the stand the driver is registered on, null when none; regPosition is only shown while
	 * this is set.
	 */
	private Integer regRegion = null;
	private int regPosition = 0;

	public RegionsAdapter(Context c) {
		mContext = c;
	}

	/**
	 * Clears both collections first, so each call replaces rather than appends. Each line is split
	 * on commas: the first field is parsed as the id and the second is taken as the name, so
	 * "2,Вокзал" gives id 2 named Вокзал, and any fields after the second are ignored. Any
	 * exception stops reading and makes the result false.
	 */
	public boolean loadFromFile() {
		ids.clear();
		items.clear();
		BufferedReader reader = null;
		boolean rez = false;
		try {
			reader = new BufferedReader(new InputStreamReader(
					mContext.openFileInput("regions"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] l = line.split(",");
				Integer id = Integer.parseInt(l[0]);
				ids.add(id);
				items.put(id, new RegionItem(l[1]));
			}
			rez = true;
		} catch (Exception e) {
			Log.i("skat", "Ошбика при загрузке районов");
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {
			}
		}
		// Runs on success and on failure alike, so the grid redraws even when it was emptied.
		notifyDataSetChanged();
		return rez;
	}

	/**
	 * Maps a tapped position to its stand id; ArrayList.get throws IndexOutOfBoundsException for a
	 * position outside the list.
	 */
	public int getRidByPos(int pos) {
		return ids.get(pos);
	}

	/**
	 * An id that is not loaded is ignored without a redraw; with 3 cars and 0 free orders the cell
	 * later reads "3 / 0".
	 */
	public void setRgnState(int regionId, int cars, int freeOrders) {
		RegionItem ri = items.get(regionId);
		if (ri != null) {
			ri.setCars(cars);
			ri.setFreeOrders(freeOrders);
			notifyDataSetChanged();
		}
	}

	public void setFreeOrders(int regionId, int freeOrders) {
		RegionItem ri = items.get(regionId);
		if (ri != null) {
			ri.setFreeOrders(freeOrders);
			notifyDataSetChanged();
		}
	}

	/**
	 * The id is not checked against the loaded list; a mark on an unknown id simply matches no
	 * cell.
	 */
	public void setRegRegion(int regionId, int position) {
		regRegion = regionId;
		regPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * regPosition keeps its value, but it is only read while regRegion is set.
	 */
	public void clearRegRegion() {
		regRegion = null;
		notifyDataSetChanged();
	}

	public int getCount() {
		return ids.size();
	}

	public Object getItem(int position) {
		return items.get(ids.get(position));
	}

	public long getItemId(int position) {
		return ids.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.regionsitem, parent, false);
		}
		Integer id = ids.get(position);
		RegionItem ri = items.get(id);
		// Worked example: 3 cars, 1 free order, and registered here at position 4 gives "3 / 1
		// (4)".
		String counters = String.format("%d / %d", ri.getCars(), ri.getFreeOrders());
		// Precedence: registration overrides the free-order highlight, which overrides the plain
		// border; equals returns false when regRegion is null.
		int background = R.drawable.regionborder;
		if (ri.getFreeOrders() > 0) {
			background = R.drawable.regionborderf;
		}
		if (id.equals(regRegion)) {
			counters += String.format(" (%d)", regPosition);
			background = R.drawable.regionborderr;
		}
		((TextView) v.findViewById(R.id.region_name)).setText(ri.getName());
		((TextView) v.findViewById(R.id.counters)).setText(counters);
		v.findViewById(R.id.regionlayout).setBackgroundResource(background);
		return v;
	}
}
