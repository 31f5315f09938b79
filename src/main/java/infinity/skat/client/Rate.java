/*
 * Holds one tariff's pricing settings and fills them from a pipe-separated record through
 * loadFromString; any field a short record leaves unset keeps the default declared here.
 */
package infinity.skat.client;

public class Rate {
	public String rateid;
	public String name;
	public double kmPrice=0;
	public double km2Price=0;
	public int km2Start=0;
	public double timePrice=0;
	public double seatPrice=0;
	public int standlimit=0;
	public int stoppause=0;
	public int standtime=0;
	public int markup=0;
	public double minprice=0;
	public boolean showMinPrice=false;
	public boolean autoStand=true;
	public boolean aroundPrice=false;
	public boolean isPrivate=false;
	public int aroundto=10;
	public int startFromKm=0;
	public int startFromTime=0;
	public int freeWaitTime=10;
	public double waitPrice=0;
	public int region=0;
	public int rgnrate=0;
	public boolean inregion=true;
	public Rate()
	{
		
	}
	public void loadFromString(String src)
	{
		// Pieces 0–13 must be present: a shorter record throws ArrayIndexOutOfBoundsException, and
		// bad numeric text throws NumberFormatException, with earlier fields already assigned.
		String tmp[]=src.split("\\|");
		rateid=tmp[0];
		name=tmp[1];
		kmPrice=Double.parseDouble(tmp[2]);
		markup=Integer.parseInt(tmp[3]);
		timePrice=Double.parseDouble(tmp[4]);
		seatPrice=Double.parseDouble(tmp[5]);
		minprice=Double.parseDouble(tmp[6]);
		standlimit=Integer.parseInt(tmp[7]);
		stoppause=Integer.parseInt(tmp[8]);
		// A flag is true only for exactly "1"; "0", "true" or any other text reads as false.
		isPrivate=tmp[9].equals("1");
		autoStand=tmp[10].equals("1");
		aroundPrice=tmp[11].equals("1");
		showMinPrice=tmp[12].equals("1");
		aroundto=Integer.parseInt(tmp[13]);
		// Trailing groups are optional and read whole (indices 14–15, 16–17, 18–19, 20–22). A
		// group that is absent keeps the default set above; an empty last flag, dropped by split,
		// reads as false.
		if(tmp.length>14)
		{
			startFromKm=Integer.parseInt(tmp[14]);
			startFromTime=Integer.parseInt(tmp[15]);
		}
		if(tmp.length>16)
		{
			freeWaitTime=Integer.parseInt(tmp[16]);
			waitPrice=Double.parseDouble(tmp[17]);
		}
		if(tmp.length>18)
		{
			km2Price=Double.parseDouble(tmp[18]);
			km2Start=Integer.parseInt(tmp[19]);
		}
		if(tmp.length>20)
		{
			region=Integer.parseInt(tmp[20]);
			rgnrate=Integer.parseInt(tmp[21]);
			// With exactly 22 pieces the flag is absent and inregion becomes false, not its
			// declared default of true.
			inregion=tmp.length>22 && tmp[22].equals("1");
		}
	}
}
