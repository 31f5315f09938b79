/*
 * Mutable public coordinate pair with no checks; the fields are read and written directly.
 */
package infinity.skat.client;

/**
 * Вершина полигона района: x - долгота, y - широта.
 */
public class RegionPoint {
	public float x;
	public float y;

	public RegionPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
