import javax.microedition.lcdui.Image;

/**
 * Элемент списка
 */
final class FileEntry {

	/**
	 * Значение
	 */
	String name;

	/**
	 * Картинка
	 */
	Image icon;

	/**
	 * Тип элемента
	 */
	byte type;

	/**
	 * Конструктор
	 * 
	 * @param name
	 *            текст элемента
	 * @param icon
	 *            иконка
	 * @param type
	 *            тип элемента
	 */
	FileEntry(String name, Image icon, byte type) {
		// Values are stored as given, without checks.
		this.name = name;
		this.icon = icon;
		this.type = type;
	}
}
