package infinity.skat.client;

/**
 * Object to listen for commands received from the Skat server.
 *
 * @see Connection#addCommandListener
 */
public interface CommandListener {

  /**
   * This is called when a new command is received.
   */
  public void commandRecived(SkatCommand scom);
}
