/**
 * Исключение, возбуждаемое при ошибке конфигурации
 */
public final class ConfigException extends Exception {

	/**
	 * Конструктор исключения
	 * 
	 * @param msg
	 *            сообщение исключения
	 */
	ConfigException(String msg) {
		// Package-private, so only classes in this package can raise it.
		super(msg);
	}
}
