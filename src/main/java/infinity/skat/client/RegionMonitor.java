/*
 * Loads rate-region polygons from the app's private file "rateregions" and tests whether a
 * location lies inside the selected region's polygon. loadRegions fills the id-to-polygon map,
 * setRegion picks the id, and coordInRegions checks a Location with longitude as x and latitude as
 * y. If no polygon is loaded for the selected id, the check passes.
 */
package infinity.skat.client;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class RegionMonitor {
	String FILENAME="rateregions";
	private HashMap<String, ArrayList<RegionPoint>> regions;
	private Context mContext;
	private String mRegion;
	
	public RegionMonitor(Context context)
	{
		mContext=context;
		regions=new HashMap<String, ArrayList<RegionPoint>>();
		mRegion=null;
	}
	public boolean loadRegions()
	{
		BufferedReader fp=null;
		 String line;
		 try
		 {
			fp = new BufferedReader(new InputStreamReader(mContext.openFileInput(FILENAME),"UTF-8"));
			 while((line=fp.readLine())!=null)
			 {
				 Log.d("skat","Region monitor read line: "+line);
				 // A "none" line stops reading, and the load still reports success.
				 if(line.equals("none"))
				 {
					 Log.i("skat","Регионы не используются");
					 break;
				 }
				 String[] ln=line.split("\\|");
				 ArrayList<RegionPoint> rgn=new ArrayList<RegionPoint>();
				 // Lines have the form id|x,y-x,y-…; a region whose point list is "None" gets no
				 // map entry.
				 if(ln[1].equals("None")) continue;
				 String[] points=ln[1].split("-");
				 for(int i=0;i<points.length;i++)
				 {
					 String[] p=points[i].split(",");
					 rgn.add(new RegionPoint(Float.parseFloat(p[0]),Float.parseFloat(p[1])));
				 }
				 regions.put(ln[0], rgn);
			 }
			 return true;
		 }
		 catch(Exception e)
		 {
			 // A malformed line ends the load here, but regions read before it stay in the map.
			 e.printStackTrace();
			 Log.i("skat","Ошбика при загрузке районов для тарифов");
			 return false;
		 }
		 finally
		 {
			 if(fp!=null)
			 {
				 try {
					fp.close();
				} catch (IOException e) {
					e.printStackTrace();
					 Log.i("skat","Ошбика при закрытии файла районов для таксометра");
					 // This return replaces the earlier result, so a close failure reports false
					 // even after a full read.
					 return false;
				}
			 }
		 }
	}
	public void setRegion(String regid)
	{
		Log.d("skat","Включаем монитор области действия. регион № "+regid);
		mRegion=regid;
	}
	public boolean isActive()
	{
		return mRegion!=null;
	}
	public boolean coordInRegions(Location loc)
	{
		ArrayList<RegionPoint> poly=regions.get(mRegion);
		if(poly==null)
		{
			Log.d("skat","Нет полигона для расчета");
			return true;
		}
		// Zero or one point encloses no area, so every location counts as outside.
		if(poly.size()<=1) return false;
		RegionPoint point=new RegionPoint((float)loc.getLongitude(),(float)loc.getLatitude());
		// ray casting: count edges crossing the horizontal ray from the point
		int i,j,c=0;
		boolean prevBelow=poly.get(poly.size()-1).y<point.y;
		for(i=0,j=poly.size()-1;i<poly.size();j=i++)
		{
			boolean below=poly.get(i).y<point.y;
			RegionPoint u=new RegionPoint(poly.get(j).x-point.x,poly.get(j).y-point.y);
			RegionPoint v=new RegionPoint(poly.get(i).x-point.x,poly.get(i).y-point.y);
			// cross is the x where edge j→i meets the point's latitude, times that edge's y
			// change. The sign tests count only crossings west of the point. Example: square
			// (0,0),(2,0),(2,2),(0,2) and point (1,1) give one crossing at x=0, so c=1 and the
			// point is inside.
			float cross=u.x*(v.y-u.y)-u.y*(v.x-u.x);
			if(below && !prevBelow && cross>0) c++;
			if(!below && prevBelow && cross<0) c++;		
			prevBelow=below;
		}
		return 1==(c&1);
	}
}
