/*
 * Mutable holder for one stand's name and its two counters, which stay at zero until set;
 * RegionsAdapter keeps one per stand id.
 */
package infinity.skat.client;

/**
 * Стоянка: название, число машин и свободных заказов.
 */
public class RegionItem {
	private String name;
	private int cars = 0;
	private int freeOrders = 0;

	public RegionItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getCars() {
		return cars;
	}

	public void setCars(int cars) {
		this.cars = cars;
	}

	public int getFreeOrders() {
		return freeOrders;
	}

	public void setFreeOrders(int freeOrders) {
		this.freeOrders = freeOrders;
	}
}
