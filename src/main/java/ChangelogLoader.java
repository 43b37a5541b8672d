/*
 * Downloads the change list from AboutForm's changelog URL and shows it in a "Changes" Form with a
 * link to the download page, or shows an error Form or Alert. It takes every shared value from
 * AboutForm's static getters, so the AboutForm singleton must exist before run starts.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final class ChangelogLoader implements Runnable {

    ChangelogLoader(final AboutForm parent) {	}

    public final void run() {
        final Form changelogForm = new Form("Changes");
        changelogForm.addCommand(new Command("Back", Command.BACK, 1));
        // Back is handled by AboutForm's "Back" branch, which returns to the saved back screen
        // rather than to the About form.
        changelogForm.setCommandListener(AboutForm.getSelf());
        
        HttpConnection connection = null;
        InputStream responseInputStream = null;
        try {
            connection =
                    (HttpConnection) Connector.open(AboutForm.getChangelogUrl(),
                    Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                responseInputStream = connection.openInputStream();
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                int c;
                while ((c = responseInputStream.read()) != -1) {
                    // Bytes are copied one at a time and decoded with the platform default
                    // encoding, then appended as a single string.
                    output.write((char) c);
                }
                changelogForm.append(output.toString());

                final Item downloadLink = new StringItem("", "Go to download page",
                        Item.HYPERLINK);
                downloadLink.addCommand(new Command("OK", Command.BACK, 1));
                // Choosing the link calls AboutForm.commandAction(Command, Item), which picks the
                // site address from this item's label.
                downloadLink.setItemCommandListener(AboutForm.getSelf());
                changelogForm.append(downloadLink);
            } else {
                changelogForm.setTitle("Error");
                changelogForm.append("The server is not available.");
            }
            Display.getDisplay(AboutForm.getMidlet()).setCurrent(changelogForm);
        } catch (final Throwable t) {
            final Alert alert = new Alert("Error", "Error: " + t.toString(),
                    null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            // After the Alert is dismissed the saved back screen is shown.
            Display.getDisplay(AboutForm.getMidlet()).setCurrent(alert,
                    AboutForm.getBackScreen());
        } finally {
            // The stream and the connection are closed whatever the answer, or the error.
            try {
                if (responseInputStream != null) responseInputStream.close();
                if (connection != null) connection.close();
            } catch (final IOException e) {
            }
        }
    }
}
