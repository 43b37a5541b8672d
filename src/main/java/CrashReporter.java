/*
 * Shows an error screen for a caught Throwable and can post a report about it over HTTP. show
 * keeps the MIDlet, error, display and form in static fields and installs one shared listener. The
 * hyperlink on the form opens a read-only preview of the report; OK on that preview posts it as a
 * form-encoded body, Cancel returns to the error screen and Exit ends the MIDlet. show must run
 * before either commandAction, since both read the static error, display and form.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class CrashReporter implements CommandListener, ItemCommandListener {
    private static final Command yesCommand=new Command("Да", Command.OK, 1);
    private static final Command exitCommand=new Command("Выйти", Command.EXIT, 1);
    private static final Command cancelCommand=new Command("Отмена", Command.CANCEL, 1);
    private static final Command okCommand=new Command("OK", Command.OK, 1);
    private static Throwable error;
    private static Display display;
    private static Form errorForm;
    private static MIDlet midlet;
    /**
     * Created on the first show and reused by later calls, so every form and item reports to the
     * same instance.
     */
    private static CrashReporter listener;

    public static void show(MIDlet m, Throwable e) {
	midlet = m;
	error = e;
	if(listener == null) {
	    listener = new CrashReporter();
	}
	errorForm = new Form("Ошибка");
	// Добавление сообщения об ошибке в форму
	String s = error.toString();
	// The maximum size is the message length, so the whole text fits; the field can be selected
	// for copying.
	errorForm.append(new TextField("", s, s.length(), TextField.ANY));
	// Добавление ссылки с вопросом о отправке отчёта
	Item link = new StringItem("", "отправить отчёт", Item.HYPERLINK);
	link.addCommand(yesCommand);
	link.setItemCommandListener(listener);
	errorForm.append(link);
	// Добавление остального текста
	errorForm.append(new Spacer(errorForm.getWidth(), Font.getDefaultFont().getHeight()));
	errorForm.append(
		"Пожалуйста, скопируйте текст ошибки и сообщите о ней на e-mail:\n" +
		"support@bugreports.example\n" +
		"или на сайте:\n" +
		"bugreports.example\n" +
		"Это поможет скорейшему её устранению."
	);
	errorForm.addCommand(exitCommand);
	errorForm.setCommandListener(listener);
	(display = Display.getDisplay(midlet)).setCurrent(errorForm);
    }

    /**
     * Exit and Cancel are handled first; any other command, which here is OK on the preview, posts
     * the report.
     */
    public final void commandAction(Command c, Displayable d) {
	if(c == exitCommand) {
	    midlet.notifyDestroyed();
	    return;
	}
	if(c == cancelCommand) {
	    display.setCurrent(errorForm);
	    return;
	}
	HttpConnection conn = null;
	OutputStream os = null;
	try {
	    String url = "http://bugreports.example/bugs";
	    // The true flag asks for timeout exceptions, which land in the catch below like any other
	    // failure.
	    conn = (HttpConnection) Connector.open(url, Connector.WRITE, true);
	    conn.setRequestMethod(HttpConnection.POST);
	    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    os = conn.openOutputStream();
	    // The body repeats the preview fields, each value percent-encoded; heap is the total heap
	    // size, not the free part.
	    String s =
		"project=" + urlEncode(midlet.getAppProperty("MIDlet-Name")) +
		"&error_msg=" + urlEncode(error.toString()) +
		"&heap=" + Runtime.getRuntime().totalMemory() +
		"&platform=" + urlEncode(System.getProperty("microedition.platform")) +
		"&profile=" + urlEncode(System.getProperty("microedition.profiles")) +
		"&configuration=" + urlEncode(System.getProperty("microedition.configuration")) +
		"&locale=" + urlEncode(System.getProperty("microedition.locale"));
	    os.write(s.getBytes());
	    // The body is complete once the stream is closed, before the response code is read.
	    os.close();
	    if(conn.getResponseCode() == HttpConnection.HTTP_OK) {
		Alert alert = new Alert(
		    "Результат",
		    "Отправлено!",
		    null,
		    AlertType.CONFIRMATION
		);
		// Shown without a next screen, the alert returns to the screen shown before it, the
		// preview.
		display.setCurrent(alert);
	    } else {
		Alert alert = new Alert(
		    "Результат",
		    "Произошла ошибка:\n" + conn.getResponseCode() + ": " + conn.getResponseMessage(),
		    null,
		    AlertType.ERROR
		);
		display.setCurrent(alert);
	    }
	} catch(Throwable t) {
	    Alert alert = new Alert(
			"Ошибка!",
			"Не получилось!\n" + t.toString(),
			null,
			AlertType.ERROR
		    );
	    // Any failure, including an encoding error from urlEncode, shows an alert and then goes
	    // back to the error form.
	    display.setCurrent(alert, errorForm);
	} finally {
	    // The connection is closed, and the stream too when an error came before its close above.
	    try {
		if(os != null) os.close();
		if(conn != null) conn.close();
	    } catch(IOException e) {
	    }
	}
    }

    /**
     * Builds the preview from the same values that are later posted.
     */
    public final void commandAction(Command c, Item i) {
	// Подготовка строки отчёта
	String s = "Текст ошибки: " + error.toString();
	s += "\nHeap: " + Runtime.getRuntime().totalMemory();
	s += "\nПлатформа: " + System.getProperty("microedition.platform");
	s += "\nПрофиль: " + System.getProperty("microedition.profiles");
	s += "\nКонфигурация: " + System.getProperty("microedition.configuration");
	s += "\nЯзык: " + System.getProperty("microedition.locale");
	// Форма с TextBox для просмотра отчёта
	TextBox textBox = new TextBox("Текст отчёта", s, s.length(), TextField.UNEDITABLE);
	textBox.addCommand(cancelCommand);
	textBox.addCommand(okCommand);
	textBox.setCommandListener(this);
	display.setCurrent(textBox);
    }

    /**
     * Percent-encodes the modified UTF-8 bytes from writeUTF, one escape per byte. For example "a
     * é" becomes "a+%c3%a9": 'a' is kept, the space becomes '+', and é is the two bytes 0xC3 0xA9.
     */
    private static String urlEncode(String string) throws IOException {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(baos);
	StringBuffer sb = new StringBuffer();
	// Возвращает строку в UTF8 с первыми двумя байтами
	// с указанием длины этой строки.
	dos.writeUTF(string);
	ByteArrayInputStream in =
	    new ByteArrayInputStream(baos.toByteArray());
	// Пропуск первых двух байт
	in.read();
	in.read();
	// Reads until the stream returns -1 at the end of the buffer.
	for (int k = in.read(); k >= 0; k = in.read()) {
	    if (
		k >= 'a' && k <= 'z' ||
		k >= 'A' && k <= 'Z' ||
		k >= '0' && k <= '9' ||
		k == '.' ||
		k == '-' ||
		k == '*' ||
		k == '_'
	    ) {
		sb.append((char)k);
	    } else if (k == ' ') {
		sb.append('+');
	    } else if (k < 128) {
		appendEscaped(k, sb);
	    } else if (k < 224) {
		appendEscaped(k, sb);
		appendEscaped(in.read(), sb);
	    } else if (k < 240) {	// Трёхбайтовая последовательность
		appendEscaped(k, sb);
		appendEscaped(in.read(), sb);
		appendEscaped(in.read(), sb);
	    } // Остальные символы просто игнорируются
	}
	return sb.toString();
    }

    /**
     * Hex digits are lowercase and padded to two, so 10 becomes "%0a".
     */
    private static void appendEscaped(int n, StringBuffer sb) {
	sb.append('%');
	if (n < 16) {
	    sb.append('0');
	}
	sb.append(Integer.toHexString(n));
    }

}
