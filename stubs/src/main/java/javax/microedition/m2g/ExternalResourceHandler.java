/*
 * Stand-in for the phone's JSR-226 API (javax.microedition.m2g) on MicroEmulator, which has none.
 * Rendering is handed to Apache Batik.
 */
package javax.microedition.m2g;

/**
 * Supplies external resources (images, fonts) referenced by an SVG document. The callers pass
 * {@code null}, so the stand-in declares the type only.
 */
public interface ExternalResourceHandler {
}
