package infinity.skat.client;

/**
 * Объект для получения событий создания нового подключения
 */
public interface ConnectionCreationListener {

  /**
   * Вызывается при создании подключения.
   *
   * @param connection создаваемое подключение
   */
  public void connectionCreated(Connection connection);
}
