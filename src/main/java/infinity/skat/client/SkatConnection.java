/*
 * Opens a UTF-8 socket to the configured host and port and runs a PacketReader and a PacketWriter
 * on it. The first connect creates both and tells the creation listeners. Later connects reuse
 * them through init and tell the reader about the reconnection instead. Logins and all other
 * commands go out through the writer, and disconnect stops both before closing the socket.
 */
package infinity.skat.client;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Подключение к серверу СКАТ через сокет. Команды читает PacketReader, отправляет PacketWriter.
 */
public class SkatConnection extends Connection {

	PacketReader packetReader;
	PacketWriter packetWriter;
	/**
	 * Null means not authenticated; it is cleared on every connect so an earlier session's id is
	 * not reused.
	 */
	String connectionID = null;

	private String version;
	private Socket socket;
	private boolean connected = false;

	public SkatConnection(ConnectionConfiguration config, String version) {
		super(config);
		this.version = version;
	}

	@Override
	public void connect() throws SkatException {
		String host = config.getHost();
		int port = config.getPort();
		try {
			Log.d("skat", "Подключаемся к " + host + ":" + port);
			// Any IOException from the connect or from opening the streams becomes a SkatException
			// naming the host and port, and connected stays false.
			socket = new Socket(host, port);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		} catch (IOException e) {
			throw new SkatException("Не удалось подключиться к " + host + ":" + port, e);
		}
		// A first connect is detected only by packetReader being null, and nothing here resets it,
		// so one object keeps its reader and writer across reconnects.
		boolean isFirst = (packetReader == null);
		connectionID = null;
		if (isFirst) {
			packetWriter = new PacketWriter(this);
			packetReader = new PacketReader(this);
		} else {
			packetWriter.init();
			packetReader.init();
		}
		// connected is set only after both have started and keep-alive has begun, so isConnected
		// stays false while they start.
		packetWriter.startup();
		packetReader.startup();
		packetWriter.startKeepAliveProcess();
		connected = true;
		if (isFirst) {
			for (ConnectionCreationListener listener : getConnectionCreationListeners()) {
				listener.connectionCreated(this);
			}
		} else {
			packetReader.notifyReconnection();
		}
	}

	@Override
	public void login(String username, String password) throws SkatException {
		// With login "driver", password "secret" and version "1.0" this sends
		// "$LOGIN;driver;secret;1.0", the exact form the tests assert.
		sendCommand("$LOGIN;" + username + ";" + password + ";" + version);
	}

	@Override
	public void login(String username) throws SkatException {
		// The variant without a password sends, e.g., "$LOGIN;driver;1.0".
		sendCommand("$LOGIN;" + username + ";" + version);
	}

	public void login() throws SkatException {
		login(config.getUsername(), config.getPassword());
	}

	@Override
	public void sendCommand(String command) {
		// Before the first connect there is no writer, and the command is dropped without notice.
		if (packetWriter != null) {
			packetWriter.sendCommand(command);
		}
	}

	@Override
	public void disconnect() {
		shutdown();
	}

	/**
	 * Останавливает чтение и запись и закрывает сокет.
	 */
	void shutdown() {
		// Cleared first so that isConnected reports false while the reader and writer are being
		// stopped.
		connected = false;
		if (packetReader != null) {
			packetReader.shutdown();
		}
		if (packetWriter != null) {
			packetWriter.shutdown();
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isAuthenticated() {
		// Both conditions are required, so an id left over after a disconnect does not count as
		// authenticated.
		return connected && connectionID != null;
	}

	@Override
	public String getConnectionID() {
		return connectionID;
	}

	/**
	 * Delegates to config.resetCounter.
	 */
	public void reserConnectionCounter() {
		config.resetCounter();
	}
}
