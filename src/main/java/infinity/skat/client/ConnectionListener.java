package infinity.skat.client;

/**
 * Object to listen for connection and reconnection events to the Skat server.
 *
 * @see Connection#addConnectionListener
 */
public interface ConnectionListener {

  /**
   * Called when the connection has successfully reconnected to the server.
   */
  public void reconnectionSuccessful();

  /**
   * Called if over time the reconnection attempts fail.
   *
   * @param e the exception that caused the reconnection attempt to fail.
   */
  public void reconnectionFailed(Exception e);

  /**
   * Called if there is an automatic attempt to reconnect after a specified
   * time. The number of seconds before the next reconnection attempt
   * will be passed as an argument.
   *
   * @param seconds the number of seconds that will elapse before the next
   *                reconnection attempt.
   */
  public void reconnectingIn(int seconds);

  /**
   * Called when the connection was closed due to an error.
   *
   * @param ex the exception.
   */
  public void connectionClosedOnError(Exception ex);

  /**
   * Called when the connection was closed.
   */
  public void connectionClosed();
}
