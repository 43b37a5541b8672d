import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One splash screen per application with all state static. A thread animates a bar of moving
 * vertical lines until stop() clears loading.
 */
public final class SplashCanvas extends Canvas implements Runnable {

    private static MIDlet midlet;
    private static Image logo;
    private static Image background;
    private static String appName, version;
    private static Font smallFont, largeFont;
    private static int barWidth, barHeight, screenWidth, screenHeight;
    private static int barX, barY;
    private static int[] barPositions;
    private static int[] barColors;
    private static boolean movingForward[];
    private static boolean loading;
    private static SplashCanvas currentInstance = null;

    /**
     * Create new splash screen used for painting and working with the display.
     * 
     * @param _midlet MIDlet for the application which should be started.
     * @param _logo Logo that should be drawn below the application name.
     *            Should be a transparent png file to look good on the screen.
     *            Can be set to null if you don't want to display a picture.
     * @param _background Background picture used in the splash screen. should
     *            be a png file with the right size of the screen. Can be set to
     *            null to disable the background image.
     * @return the splash canvas instance to access the running splash screen
     */

    public static SplashCanvas getInstance(final MIDlet _midlet, final Image _logo,
            final Image _background) {
        // The MIDlet is required because it supplies the name and version drawn on screen.
        if (_midlet == null) {
            throw new LoaderException(
                    "JScreenLoader.getInstance(MIDlet, Image, Image): midlet is null");
        }
        // Later calls return the existing instance and ignore their logo and background.
        if (currentInstance == null) {
            currentInstance = new SplashCanvas(_midlet, _logo, _background);
        }
        return currentInstance;
    }

    /**
     * Set up the splash screen with a progress bar and a loading notification.
     */

    private SplashCanvas(final MIDlet _midlet, final Image _logo,
            final Image _background) {
        setFullScreenMode(true);
        midlet = _midlet;
        appName = _midlet.getAppProperty("MIDlet-Name");
        version = _midlet.getAppProperty("MIDlet-Version");
        logo = _logo;
        background = _background;
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_LARGE);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // The height of the status bar is equal to the height of
        // the small font:
        barHeight = smallFont.getHeight();
        barWidth = screenWidth / 2;
        // Center the progress bar:
        barX = (screenWidth - barWidth) / 2;
        // Leaves room for the 1-pixel frame below the bar: with a 12-pixel small font on a
        // 320-high screen, barY = 320 - 24 - 1 = 295.
        barY = screenHeight - (barHeight << 1) - 1;

        // The bar will be constructed by drawing multiple (colored) lines that
        // move back and forth:
        barPositions = new int[barWidth / 4];
        barColors = new int[barPositions.length];
        movingForward = new boolean[barPositions.length];
        int gray = 0xffffff;
        for (int i = 0; i < barPositions.length; i++) {
            barPositions[i] = i;
            // Each line gets a slightly darker color than the previous one:
            gray -= 0x050005;
            barColors[i] = gray;
            movingForward[i] = true;
        }

        loading = true;
    }

    /**
     * Paint on the display.
     * 
     * @param _Graphics Graphics context used for painting.
     */

    protected final void paint(final Graphics _Graphics) {
        // Paint the canvas background white:
        _Graphics.setColor(0xffffff);
        _Graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        if (background != null) {
            _Graphics.drawImage(background, 0, 0, 0);
        }

        // Display the application name in large font at the top:
        _Graphics.setColor(0x0);
        _Graphics.setFont(largeFont);
        _Graphics.drawString(appName, (screenWidth / 2), largeFont.getHeight(),
                Graphics.HCENTER | Graphics.TOP);

        // Display the application version between the name and the logo:
        _Graphics.setFont(smallFont);
        _Graphics.drawString(version, (screenWidth / 2), (largeFont.getHeight() << 1)
                + (smallFont.getHeight() / 2),
                Graphics.HCENTER | Graphics.TOP);

        // Display the logo horizontally centered below the version:
        if (logo != null) {
            _Graphics.drawImage(logo, (screenWidth / 2), (largeFont.getHeight() << 1)
                    + (smallFont.getHeight() << 1),
                    Graphics.HCENTER | Graphics.TOP);
        }

        // The bar advances one step per paint, so its speed follows the repaint rate from run().
        if (loading) {
            // Display the notification at the bottom of the canvas, with the
            // progress bar:
            _Graphics.drawString("Loading ...", (screenWidth / 2), screenHeight
                    - (smallFont.getHeight() * 3), Graphics.HCENTER
                    | Graphics.BOTTOM);
            _Graphics.drawRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);

            // Clean the status bar:
            _Graphics.setColor(0xffffff);
            _Graphics.fillRect(barX, barY, barWidth, barHeight);

            for (int i = 0; i < barPositions.length; i++) {
                if (movingForward[i]) {
                    // True, so we can still increment the line:
                    if (barPositions[i] < barWidth) {
                        barPositions[i]++;
                    } else {
                        // The line is at the end of the bar, so decrement:
                        movingForward[i] = !movingForward[i];
                        barPositions[i]--;
                    }
                } else {
                    // False, so we can still decrement the line:
                    if (barPositions[i] > 0) {
                        barPositions[i]--;
                    } else {
                        // The line is at the front of the bar, so increment:
                        movingForward[i] = !movingForward[i];
                        barPositions[i]++;
                    }
                }
                _Graphics.setColor(barColors[i]);
                _Graphics.drawLine(barX + barPositions[i], barY, barX
                        + barPositions[i], barY + barHeight);
            }
        }
    }

    /**
     * Repaints about every 10 ms while loading. The final repaint after the loop draws the screen
     * without the bar.
     */
    public final void run() {
        while (loading) {
            repaint();
            try {
                Thread.sleep(10);
            } catch (final Throwable t) {}
        }
        repaint();
    }

    /**
     * Rebuilds the instance if stop() cleared it, reusing the first setup's static midlet, logo
     * and background. The constructor sets loading back to true.
     */
    public static void start() {
        if (currentInstance == null) {
            currentInstance = SplashCanvas.getInstance(midlet, logo, background);
        }
        new Thread(currentInstance).start();
    }

    /**
     * With loading false the animation thread's loop ends. The direct run() call only performs one
     * last repaint on the caller's thread. Clearing the instance makes the next start() build a
     * fresh one.
     */
    public static void stop() {
        loading = false;
        currentInstance.run();
        currentInstance = null;
    }
}
