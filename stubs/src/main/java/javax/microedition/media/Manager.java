/*
 * Stand-in for the phone's media API (JSR-135, javax.microedition.media) on MicroEmulator, whose
 * Manager.createPlayer(String) returns null. It comes before microemu-midp on the emulator's class
 * path and so replaces that Manager; only createPlayer(String), the member the MIDlet calls, is kept.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.microemu.MIDletBridge;

import stubs.media.FilePlayer;

/**
 * Creates players for files on the phone's file system.
 */
public final class Manager {

    private Manager() {
    }

    /**
     * Reads the whole file through the emulator's file connection and returns an UNREALIZED
     * player for it; the player examines the content when realized. The player is closed with
     * the MIDlet.
     *
     * @param locator a file URL, e.g. file:///C:/Sounds/tune.mp3
     * @throws IOException if the file cannot be read
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        Connection connection = Connector.open(locator, Connector.READ);
        try {
            FileConnection file = (FileConnection) connection;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            InputStream in = file.openInputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    content.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            Player player = new FilePlayer(locator, content.toByteArray());
            // The emulator closes the players it knows of when the MIDlet is destroyed.
            MIDletBridge.addMediaPlayer(player);
            return player;
        } finally {
            connection.close();
        }
    }
}
