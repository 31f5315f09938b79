/*
 * Of these methods, only doConnect declares the checked SkatException. Callers of the others never
 * have to handle it; results come back as booleans or through the registered listeners.
 */
package infinity.skat.client;

/**
 * Через этот интерфейс служба работает с подключением к серверу.
 */
public interface Skatable {

	void refreshConfig();

	void setAuthInfo(String login, String pass);

	boolean doConnect() throws SkatException;

	void sendCommand(String cmd);

	void sendLogin();

	boolean isAuthenticated();

	void registerCommandListener(CommandListener listener);

	void disconnect();

	void registerConnectionListener(ConnectionListener listener);

	void registerConnectionCreationListener(ConnectionCreationListener listener);

	void resetConnectCounter();

	boolean loginIsSet();

	boolean isReserv();
}
