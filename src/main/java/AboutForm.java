/*
 * Builds the single "About" screen for the MIDlet and handles its commands: going back to the
 * caller's screen, opening the project web page, checking the server for a newer version and
 * loading the change list. The factory stores the MIDlet, the return screen and the one instance
 * in static fields. The static checkVersion method and ChangelogLoader read those fields through
 * the package getters, so getInstance must run before either. Network work runs on new threads
 * while an endless Alert with a spinning gauge stays on screen; the worker then replaces it with a
 * result Form or an error Alert.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class AboutForm extends Form implements CommandListener,
        ItemCommandListener {

    /**
     * The constructor appends the MIDlet-Name property to both base URLs, so for a MIDlet named
     * "Foo" each request goes to its base address plus "Foo".
     */
    private static String versionUrl = "http://apps.example/version/";
    private static String changelogUrl = "http://apps.example/changelog/";
    private static Displayable backScreen;
    private static MIDlet midlet;
    private static AboutForm instance;

    /**
     * The singleton factory method for <code>AboutForm</code>.
     * 
     * @param _midlet The current running <code>MIDlet</code>.
     * @param _backScreen the <code>Displayable</code> that will be returned to
     *            after the exit command.
     * @return the <code>AboutForm</code> singleton.
     */

    public static AboutForm getInstance(final String programName,
            final Displayable _backScreen, final MIDlet _midlet) {
        // Only the first call builds the form; the arguments of later calls are ignored, so the
        // text and return screen cannot change afterwards.
        if (instance == null) {
            instance = new AboutForm(programName, _backScreen, _midlet);
        }
        return instance;
    }

    private AboutForm(final String programName, final Displayable _backScreen, 
            final MIDlet _midlet) {
        super("About the program");

        midlet = _midlet;
        backScreen = _backScreen;

        final String midletName = _midlet.getAppProperty("MIDlet-Name");
        // The constructor is private and reached only from getInstance, so the name is appended
        // once per run.
        versionUrl += midletName;
        changelogUrl += midletName;

        // The label joins name and version from the descriptor, e.g. "Foo, v1.2"; the body text is
        // the programName argument.
        final StringItem appItem = new StringItem(
                _midlet.getAppProperty("MIDlet-Name") + ", v"
                + _midlet.getAppProperty("MIDlet-Version"), programName);
        final Font smallFont =
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        appItem.setFont(smallFont);
        append(appItem);

        append(new Spacer(10, 20));
        append(new TextField("Support the project",
                "Z000000000000" + "\n" + "E000000000000" + "\n"
                + "R000000000000" + "\n" + "U000000000000", 1000,
                TextField.ANY));
        append(new Spacer(10, 20));
        append(new TextField("E-mail:", "info@mail.example", 18, TextField.ANY));
        append(new Spacer(10, 20));

        final Item linkItem = new StringItem("Page c Internete",
                "http://apps.example/", Item.HYPERLINK);
        // Because this form is the item's listener, the Go command arrives at
        // commandAction(Command, Item).
        linkItem.addCommand(new Command("Go", Command.OK, 1));
        linkItem.setItemCommandListener(this);

        append(linkItem);
        append(new Spacer(10, 20));
        final StringItem copyrightItem = new StringItem("", "© Appmaker, 2012");
        copyrightItem.setFont(smallFont);
        copyrightItem.setLayout(Item.LAYOUT_CENTER);
        append(copyrightItem);

        // "Update" has no branch of its own and falls to the last branch of commandAction, which
        // starts the version check; the BACK type only affects where the device places it.
        addCommand(new Command("Update", Command.BACK, 1));
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * Handle a command action: Back (return the backScreen controlled by the
     * parent midlet), List of changes (load the changelog), anything else
     * (check for a new version of the program on the version URL).
     * 
     * @param _Command The command.
     * @param _Displayable Currently active screen. It's most likely this
     *            instance of <code>AboutForm</code>.
     */

    @Override
    public final void commandAction(final Command _Command,
            final Displayable _Displayable) {
        // Commands are told apart by label; the version and change-list forms also send their
        // "Back" here, and all of them return to the saved back screen.
        if (_Command.getLabel().equals("Back")) {
            Display.getDisplay(midlet).setCurrent(backScreen);
        } else if (_Command.getLabel().equals("List of changes")) {
            // "List of changes" appears only on the version form when the server reports another
            // version; the FOREVER Alert stays until the worker thread sets the next screen.
            final Alert alert = new Alert("Again wait",
                    "Uploading list of changes ...", null, null);
            alert.setIndicator(new Gauge(null, false, 1, 0));
            alert.setTimeout(Alert.FOREVER);

            Display.getDisplay(midlet).setCurrent(alert);
            // The download runs on its own thread so this callback returns at once and the waiting
            // Alert can be drawn.
            new Thread(new ChangelogLoader(this)).start();
        } else {
            final Alert alert = new Alert("Wait", "Requesting ...", null, null);
            alert.setIndicator(new Gauge(null, false, 1, 0));
            alert.setTimeout(Alert.FOREVER);

            Display.getDisplay(midlet).setCurrent(alert);
            new Thread(new VersionChecker(this)).start();
        }
    }

    public final void commandAction(final Command c, final Item item) {
        
        // When the item's label does not start with "http", "project/" plus the MIDlet name is
        // added, giving the project page.
        String link = "http://apps.example/";
        if (!item.getLabel().startsWith("http")) {
            link += "project/" + midlet.getAppProperty("MIDlet-Name");
        }
        
        try {
            if (midlet.platformRequest(link)) {
                // the MIDlet has to exit before the request can be handled
                midlet.notifyDestroyed();
            }
        } catch (final Throwable t) {
            // Any failure of platformRequest is shown as an error Alert that leads to the saved
            // back screen, not to this form.
            final Alert alert = new Alert("Error",
                    "Error: " + t.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert,
                    backScreen);
        }
    }

    /**
     * A blocking check that requests versionUrl, compares the trimmed body with MIDlet-Version and
     * shows a Form titled by the outcome; it reads the static midlet and instance, so getInstance
     * must have run.
     */
    public static void checkVersion() {
        final String currentVersion = midlet.getAppProperty("MIDlet-Version");
        final Form versionForm = new Form("");
        versionForm.addCommand(new Command("Back", Command.BACK, 1));
        versionForm.setCommandListener(instance);
        HttpConnection connection = null;
        InputStream responseInputStream = null;
        try {
            // The third argument asks for an exception on timeout instead of waiting without
            // limit.
            connection =
                    (HttpConnection) Connector.open(versionUrl,
                    Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                responseInputStream = connection.openInputStream();
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                int c;
                // Each byte is copied one at a time; toString decodes them with the platform
                // default encoding.
                while ((c = responseInputStream.read()) != -1) {
                    output.write((char) c);
                }

                final String serverVersion = output.toString().trim();
                // Same text means no update; any other text except an empty or "null" body (any
                // case) counts as newer, e.g. local "1.0" and server "1.1"; an empty or "null"
                // body means the server does not know the project.
                if (currentVersion.equals(serverVersion)) {
                    versionForm.setTitle("Unchanged");
                    versionForm.append("Current version:" + currentVersion +
                            "\n" + "Обновлений не было.");
                } else if (!serverVersion.equalsIgnoreCase("null") &&
                        !serverVersion.equalsIgnoreCase("")) {
                    versionForm.setTitle("New version");
                    versionForm.append("Current version:" + currentVersion +
                            "\n" + "На сервере: " + serverVersion);
                    versionForm.addCommand(new Command("List of changes", Command.SCREEN, 1));
                } else {
                    versionForm.setTitle("Strangely");
                    versionForm.append("The project was not found on the server");
                }
            } else {
                versionForm.setTitle("Error");
                versionForm.append("The server is not available");
            }
            Display.getDisplay(midlet).setCurrent(versionForm);
        } catch (final SecurityException e) {
            final Alert alert = new Alert("Nu to ...", "No access to the Internet", null,
                    AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert,
                    instance);
        } catch (final Throwable t) {
            final Alert alert = new Alert("WTF?", "Error:" + t.getMessage(), null,
                    AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert,
                    backScreen);
        } finally {
            // The stream and the connection are closed after the answer and after an error alike.
            try {
                if (responseInputStream != null) responseInputStream.close();
                if (connection != null) connection.close();
            } catch (final IOException e) {
            }
        }
    }

    /**
     * Package getters for the worker threads; they return null until getInstance has run.
     */
    static AboutForm getSelf() {
        return instance;
    }

    static String getChangelogUrl() {
        return changelogUrl;
    }

    static MIDlet getMidlet() {
        return midlet;
    }

    static Displayable getBackScreen() {
        return backScreen;
    }
}
