package infinity.skat.client;

import android.util.Log;

/**
 * Класс счетчика, считаем дистанцию в метрах и время стояния в секунадах
 * геттер возвращает цену
 *
 */
public class Counter {
	public float dist;
	/**
	 * Must be set, e.g. by reset, before getPrice, which unboxes it.
	 */
	public Integer standtime;

	public void reset() {
		dist = 0;
		standtime = 0;
	}

	/**
	 * Возвращает цену поездки 
	 * 
	 * @param rate класс с данными тарифа
	 * @return стоимость поездки
	 */
	public long getPrice(Rate rate) {
		double price;
		// Billed stand minutes and kilometres after the free allowance. For example, 600 s with
		// startFromTime 2 gives 8, and 5000 m with startFromKm 2 gives 3.
		double st = (double) standtime/(double) 60 - rate.startFromTime;
		double kms = (double) dist / 1000;
		double fd = (double) dist / 1000 - rate.startFromKm;
		// Не должно быть отрицательного времени стояния.
		if (st < 0) {
			Log.d("skat",
					"Не считаем время стоянки: " + st);
			st = 0;
		}
		if (fd < 0) {
			Log.d("skat",
					"Не считаем первые километры: " + fd);
			fd = 0;
		}

		// markup is a percentage applied to distance only: 10 gives a factor of 1.1.
		if (rate.km2Start > 0 && kms > rate.km2Start && (fd - rate.km2Start) > 0) {
			Log.d("skat","стоимость км2 "+rate.km2Price);
			// Если тариф по км2 задан и фактически проехали больше этого
			// расстояния
			price = (st * rate.timePrice + (1+rate.markup/100.0)*(fd - rate.km2Start) *
					rate.km2Price + (1+rate.markup/100.0)*rate.km2Start * rate.kmPrice
					+ rate.seatPrice);
		} else {
			Log.d("skat","стоимость км1 "+rate.kmPrice);
			price = (st * rate.timePrice + (1+rate.markup/100.0)*fd * rate.kmPrice + rate.seatPrice);
		}
		// Fractions are dropped: 123.9 becomes 123.
		return (long) price;
	}
}
