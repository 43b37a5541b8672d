/*
 * Stand-in for the phone's JSR-226 API (javax.microedition.m2g) on MicroEmulator, which has none.
 * Rendering is handed to Apache Batik.
 */
package javax.microedition.m2g;

/**
 * An image that can be rendered at any size. The viewport is the area, in pixels, that
 * {@link ScalableGraphics#render(int, int, ScalableImage)} fills.
 */
public abstract class ScalableImage {

    protected ScalableImage() {
    }

    /** @return the viewport width in pixels */
    public abstract int getViewportWidth();

    /** @return the viewport height in pixels */
    public abstract int getViewportHeight();
}
