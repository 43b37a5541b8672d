import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Тэг XML
 */
public final class XmlTag extends StringTransform {
	private String name;
	private Hashtable attributes;
	private Vector children;

	/**
	 * Конструктор тэга
	 * 
	 * @param name
	 *            имя тэга
	 */
	XmlTag(String name) {
		this.name = name;
		attributes = new Hashtable();
		children = new Vector();
	}

	/**
	 * Установить значение атрибута
	 * 
	 * @param name
	 *            название атрибута
	 * @param value
	 *            значение атрибута
	 * 
	 */
	public final void setAttribute(String name, String value) {
		// Hashtable rejects null keys and values, so neither name nor value may be null.
		if (attributes.containsKey(name)) attributes.remove(name);
		attributes.put(name, value);
	}

	/**
	 * Вернуть значение атрибута
	 * 
	 * @param name
	 *            название атрибута
	 * 
	 * @return значение атрибута
	 */
	public final String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	/**
	 * Проверяет, есть ли у тэга атрибуты
	 * 
	 * @return <code>true</code> - атрибуты есть, Ложь - нет
	 */
	public final boolean hasAttributes() {
		return !attributes.isEmpty();
	}

	/**
	 * Присоединить узел
	 * 
	 * @param node
	 *            узел XML
	 * 
	 * @throws ConfigException
	 *             если ссылка на node = null
	 */
	public final void appendChild(StringTransform node) throws ConfigException {
		// Rejecting null here means transform never meets a null child.
		if (node == null) throw new ConfigException("XMLTag.appendChild(XMLNode): node is null");
		children.addElement(node);
	}

	/**
	 * Найти первого потомка с заданным именем
	 * 
	 * @param name
	 *            имя первого потомка
	 * 
	 * @return первый потомок
	 */
	public final XmlTag findChild(String name) {
		int s = children.size();
		StringTransform n;
		// Only tag children are searched, in insertion order; other nodes are skipped and the
		// first match wins.
		for (int i = 0; i < s; i++) if ((n = (StringTransform) children.elementAt(i)) instanceof XmlTag) {
			if (((XmlTag) n).name.equals(name)) return (XmlTag) n;
		}
		return null;
	}

	/**
	 * Возвращает текстовое представление тэга
	 * 
	 * @return текстовое представление
	 */
	public final String toXml() {
		// The outermost tag gets no indentation.
		return transform("");
	}

	/**
	 * Конвертация с отступом
	 * 
	 * @param offset
	 *            отступ
	 * 
	 * @return текстовое представление тэга
	 */
	final String transform(String offset) {
		StringBuffer xml = new StringBuffer();

		// Тэг открывается
		xml.append(offset).append('<').append(name);
		// Добавляем аттрибуты тэга
		String key;
		String value;
		Enumeration k = attributes.keys();
		Enumeration v = attributes.elements();
		// Keys and values are walked in parallel over the same table, so they stay paired;
		// attribute order is the table's, not insertion order.
		while (k.hasMoreElements() && v.hasMoreElements()) {
			key = (String) k.nextElement();
			value = (String) v.nextElement();
			xml.append(' ').append(key).append("=\"").append(escape(value)).append('\"');
		}
		// Закрываем объявление тэга
		if (children.isEmpty()) xml.append(" />\n");
		else {
			// A tag without children is written self-closing, as "<a />".
			xml.append(">\n");
			// Добавляем потомков тэга
			for (Enumeration e = children.elements(); e.hasMoreElements();) {
				// Each nesting level adds one tab: "<a>\n\t<b />\n</a>\n".
				xml.append(((StringTransform) e.nextElement()).transform(offset + "\t"));
			}
			// Закрываем тэг
			xml.append(offset).append("</").append(name).append(">\n");
		}
		return xml.toString();
	}

	// An attribute value is written in double quotes, so '&', '<' and '"' become references.
	private static String escape(String value) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '&') s.append("&amp;");
			else if (c == '<') s.append("&lt;");
			else if (c == '"') s.append("&quot;");
			else s.append(c);
		}
		return s.toString();
	}
}
