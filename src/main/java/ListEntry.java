import javax.microedition.lcdui.Image;

/**
 * Элемент списка
 */
final class ListEntry {

	/**
	 * Значение
	 */
	String label;

	/**
	 * Картинка
	 */
	Image icon;

	/**
	 * Тип элемента
	 */
	byte kind;

	/**
	 * Конструктор
	 * 
	 * @param label
	 *            текст элемента
	 * @param icon
	 *            иконка
	 * @param kind
	 *            тип элемента
	 */
	ListEntry(String label, Image icon, byte kind) {
		// Values are stored as given, without checks.
		this.label = label;
		this.icon = icon;
		this.kind = kind;
	}
}
