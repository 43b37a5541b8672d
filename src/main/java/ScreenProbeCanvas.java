import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Never shown: in full-screen mode its getWidth/getHeight give the screen size that the theme's
 * backgrounds are scaled to.
 */
final class ScreenProbeCanvas extends Canvas {

	ScreenProbeCanvas(ThemeWriterTask task) {
	}

	protected final void paint(Graphics g) {
	}
}
