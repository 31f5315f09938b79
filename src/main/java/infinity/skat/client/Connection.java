package infinity.skat.client;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates a socket connection to an Skat-Server.
 * <p/>
 * You can create multiple connections to servers by creating multiple
 * <tt>Connection</tt> instances.
 */
public abstract class Connection {
  /**
   * A collection of ConnectionListeners which listen for connection closing
   * and reconnection events.
   */

  protected final Collection<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
  /**
   * Shared by every Connection in the process; each new instance takes the next value, starting at
   * 0.
   */
  private static final AtomicInteger connectionCounter = new AtomicInteger(
      0);
  /**
   * Static, so creation listeners are shared by all connections; being a set, adding the same
   * listener twice keeps one entry.
   */
  private static final Set<ConnectionCreationListener> connectionEstablishedListeners = new CopyOnWriteArraySet<ConnectionCreationListener>();
  /**
   * A collection of CommanListeners which listen for receiving Commands and notify
   * in case new command was received.
   */
  protected final Collection<CommandListener> commandListeners = new CopyOnWriteArrayList<CommandListener>();

  protected final int connectionCounterValue = connectionCounter.getAndIncrement();

  // The connection configuration.
  protected final ConnectionConfiguration config;

  /**
   * A Reader used to receive commands from the server.
   */
  protected BufferedReader reader;

  /**
   * A Writer used to send commands to the server.
   */
  protected BufferedWriter writer;

  /**
   * Creates a new connection with the specified configuration.
   *
   * @param config the connection configuration.
   */
  protected Connection(ConnectionConfiguration config) {
    this.config = config;
  }

  /**
   * Returns the connection ID for this connection.
   *
   * @return the connection ID.
   */
  public abstract String getConnectionID();

  /**
   * Returns the connection configuration used by this connection.
   *
   * @return the connection configuration used by this connection.
   */
  protected ConnectionConfiguration getConfiguration() {
    return config;
  }
  /**
   * Returns true if the connection to the server has successfully authenticated.
   *
   * @return true if the connection to the server has successfully authenticated.
   */
  public abstract boolean isAuthenticated();

  /**
   * Returns true if currently connected to the Skat server.
   *
   * @return true if connected.
   */
  public abstract boolean isConnected();
  
  /**
   * Connects to the Skat server with the specified username and
   * password. 
   *
   * @param username the username.
   * @param password the password.
   * @throws SkatException if an error occurs
   */
   public abstract void login(String username, String password)
      throws SkatException;

  /**
   * Connects to the Skat server with the specified username.
   *
   * @param username the login.
   * @throws SkatException if an error occurs
   */
   public abstract void login(String username)

      throws SkatException;

  /**
   * Adds a listener that will be notified when a connection is created.
   *
   * @param connectionCreationListener a connection creation listener.
   */
   public void addConnectionCreationListener(
      ConnectionCreationListener connectionCreationListener) {

    // Registers the listener for every connection, not just this one.
    connectionEstablishedListeners.add(connectionCreationListener);
  }

  public void removeConnectionCreationListener(
      ConnectionCreationListener connectionCreationListener) {
    connectionEstablishedListeners.remove(connectionCreationListener);
  }

  /**
   * Read-only view over the live set, so listeners added later also show up in it.
   */
  protected static Collection<ConnectionCreationListener> getConnectionCreationListeners() {
    return Collections
        .unmodifiableCollection(connectionEstablishedListeners);
  }

  /**
   * Adds a connection listener to this connection that will be notified when
   * the connection closes or fails.
   *
   * @param connectionListener a connection listener.
   */
  public void addConnectionListener(ConnectionListener connectionListener) {
    isConnected();
    if (connectionListener == null) {
      return;
    }
    // Null and already registered listeners are ignored, so each one is notified at most once per
    // event.
    if (!connectionListeners.contains(connectionListener)) {
      connectionListeners.add(connectionListener);
    }
  }

  /**
   * Removes a connection listener from this connection.
   *
   * @param connectionListener a connection listener.
   */
  public void removeConnectionListener(ConnectionListener connectionListener) {
    connectionListeners.remove(connectionListener);
  }

  /**
   * Returns the current connection listeners of this connection.
   *
   * @return a collection of connection listeners.
   */
  protected Collection<ConnectionListener> getConnectionListeners() {
    // The live list rather than a copy; being copy-on-write, it can be iterated while listeners
    // are added or removed.
    return connectionListeners;
  }

  /**
   * Adds a command listener to this connection that will be notified when
   * some command received from server.
   *
   * @param commandListener a command listener.
   */
  public void addCommandListener(CommandListener commandListener) {
    isConnected();
    if (commandListener == null) {
      return;
    }
    // At most one command listener is kept. Registering a different one drops all earlier ones,
    // while re-adding the current one changes nothing.
    if (!commandListeners.contains(commandListener)) {
	Log.d("skat","registerCOmmand listenet");
	commandListeners.clear();// clear command list
      commandListeners.add(commandListener);
    }
  }
  /**
   * Removes a command listener from this connection.
   *
   * @param commandListener a command listener.
   */
  public void removeCommandListener(CommandListener commandListener) {
    // Removing a listener that is not registered leaves the list unchanged.
    commandListeners.remove(commandListener);
  }

  /**
   * Returns the current command listeners of this connection.
   *
   * @return a collection of command listeners.
   */
  protected Collection<CommandListener> getCommandListeners() {
    return commandListeners;
  }

  /**
   * Closes the connection.
   */
  public abstract void disconnect();

  /**
   * Sends the specified command over the connection.
   *
   * @param command the command.
   */
  public abstract void sendCommand(String command);

  /**
   * Establish connection to server.
   *
   * @throws SkatException If error occurred
   */
  public abstract void connect() throws SkatException;

}
