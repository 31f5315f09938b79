/*
 * A lazily created, process-wide instance that posts or cancels a notification by id. Each call
 * looks up the system NotificationManager from the context it is given. Posting again with the
 * same id replaces the notification already shown, and the instance keeps no state of its own.
 */
package infinity.skat.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Показывает и убирает уведомление службы.
 */
public class ServiceNotification {
	private static ServiceNotification instance = null;

	/**
	 * Synchronized so that two threads asking at the same time cannot create two instances.
	 */
	public static synchronized ServiceNotification getInstance() {
		if (instance == null) {
			instance = new ServiceNotification();
		}
		return instance;
	}

	public void showNotification(Context context, int id, Notification notification) {
		getManager(context).notify(id, notification);
	}

	public void hideNotification(Context context, int id) {
		getManager(context).cancel(id);
	}

	private NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
