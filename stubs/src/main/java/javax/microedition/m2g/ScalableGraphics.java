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

    /** Aliased, fast rendering. */
    public static final int RENDERING_QUALITY_LOW = 1;

    /** Antialiased rendering. */
    public static final int RENDERING_QUALITY_HIGH = 2;

    private Graphics target;
    private int quality = RENDERING_QUALITY_HIGH;

    private ScalableGraphics() {
    }

    public static ScalableGraphics createInstance() {
        return new ScalableGraphics();
    }

    /**
     * @param target a {@code javax.microedition.lcdui.Graphics}
     * @throws IllegalArgumentException if target is not a MIDP Graphics
     * @throws IllegalStateException if a target is already bound
     */
    public void bindTarget(final Object target) {
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException("target is not a javax.microedition.lcdui.Graphics");
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = (Graphics) target;
    }

    /** @throws IllegalStateException if no target is bound */
    public void releaseTarget() {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
        target = null;
    }

    /**
     * @param mode {@link #RENDERING_QUALITY_LOW} or {@link #RENDERING_QUALITY_HIGH}
     */
    public void setRenderingQuality(final int mode) {
        if (mode != RENDERING_QUALITY_LOW && mode != RENDERING_QUALITY_HIGH) {
            throw new IllegalArgumentException("unknown rendering quality " + mode);
        }
        quality = mode;
    }

    /**
     * Draws the image's viewport with its top left corner at x, y of the bound target.
     *
     * @throws IllegalStateException if no target is bound
     */
    public void render(final int x, final int y, final ScalableImage image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
        final int w = image.getViewportWidth();
        final int h = image.getViewportHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        final BufferedImage raster = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // GraphicsUtil tells Batik's filters which BufferedImage they paint into.
        final Graphics2D g = GraphicsUtil.createGraphics(raster);
        try {
            final boolean high = quality == RENDERING_QUALITY_HIGH;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, high
                    ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, high
                    ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, high
                    ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, high
                    ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
                    : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            ((SVGImage) image).paint(g);
        } finally {
            g.dispose();
        }
        final int[] argb = raster.getRGB(0, 0, w, h, null, 0, w);
        target.drawImage(javax.microedition.lcdui.Image.createRGBImage(argb, w, h, true), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
