/*
 * Stand-in for the phone's JSR-226 API (javax.microedition.m2g) on MicroEmulator, which has none.
 * Rendering is handed to Apache Batik.
 */
package javax.microedition.m2g;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

import org.apache.batik.ext.awt.image.GraphicsUtil;

/**
 * Renders a {@link ScalableImage} into a bound MIDP {@link Graphics}: Batik paints the viewport
 * into an ARGB raster, which is then drawn as an RGB image with alpha, so transparent parts blend
 * with the target (MicroEmulator's drawRGB would copy them without blending).
 */
public class ScalableGraphics {

    /** Antialiased rendering, the only quality there is. */
    public static final int RENDERING_QUALITY_HIGH = 2;

    private Graphics target;

    private ScalableGraphics() {
    }

    public static ScalableGraphics createInstance() {
        return new ScalableGraphics();
    }

    /**
     * @param target a {@code javax.microedition.lcdui.Graphics}
     */
    public void bindTarget(final Object target) {
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    /**
     * @param mode {@link #RENDERING_QUALITY_HIGH}, which rendering always uses
     */
    public void setRenderingQuality(final int mode) {
    }

    /**
     * Draws the image's viewport with its top left corner at x, y of the bound target.
     */
    public void render(final int x, final int y, final ScalableImage image) {
        final int w = image.getViewportWidth();
        final int h = image.getViewportHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        final BufferedImage raster = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // GraphicsUtil tells Batik's filters which BufferedImage they paint into.
        final Graphics2D g = GraphicsUtil.createGraphics(raster);
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            ((SVGImage) image).paint(g);
        } finally {
            g.dispose();
        }
        final int[] argb = raster.getRGB(0, 0, w, h, null, 0, w);
        target.drawImage(javax.microedition.lcdui.Image.createRGBImage(argb, w, h, true), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
