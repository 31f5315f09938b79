/*
 * A checked exception with a message and an optional cause, so callers must handle failures such
 * as those thrown by SkatConnection.connect.
 */
package infinity.skat.client;

/**
 * Ошибка подключения или обмена с сервером СКАТ.
 */
public class SkatException extends Exception {

	public SkatException(String message) {
		super(message);
	}

	public SkatException(String message, Throwable cause) {
		super(message, cause);
	}
}
