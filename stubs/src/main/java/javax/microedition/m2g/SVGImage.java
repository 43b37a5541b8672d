/*
 * Stand-in for the phone's JSR-226 API (javax.microedition.m2g) on MicroEmulator, which has none.
 * Rendering is handed to Apache Batik.
 */
package javax.microedition.m2g;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

/**
 * A static SVG document, parsed by Batik and kept as its graphics tree. The viewport is the root
 * element's width and height; percentages resolve against 100 x 100 pixels.
 */
public class SVGImage extends ScalableImage {

    /** Base URI for the parsed stream; relative references resolve against it. */
    private static final String BASE_URI = "file:///image.svg";

    /** Viewport that percentage sizes on the root element refer to. */
    private static final Dimension DEFAULT_VIEWPORT = new Dimension(100, 100);

    /** Root of Batik's graphics tree, or null when the document draws nothing. */
    private final GraphicsNode root;

    private final int viewportWidth;
    private final int viewportHeight;

    private SVGImage(final GraphicsNode root, final int viewportWidth, final int viewportHeight) {
        this.root = root;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    /**
     * Reads an SVG document, plain or gzip-compressed (.svgz).
     *
     * @param stream the document; read to its end but not closed
     * @param handler external resource handler; unused, callers pass null
     * @return the parsed image
     * @throws IOException if the stream fails or does not hold a valid SVG document
     */
    public static ScalableImage createImage(final InputStream stream, final ExternalResourceHandler handler)
            throws IOException {
        final UserAgentAdapter agent = new UserAgentAdapter() {
            public Dimension2D getViewportSize() {
                return DEFAULT_VIEWPORT;
            }
        };
        final BridgeContext context = new BridgeContext(agent, new DocumentLoader(agent));
        try {
            final SAXSVGDocumentFactory factory =
                    new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
            final SVGDocument document = factory.createSVGDocument(BASE_URI, uncompressed(stream));
            context.setDynamicState(BridgeContext.STATIC);
            final GraphicsNode root = new GVTBuilder().build(context, document);
            final Dimension2D size = context.getDocumentSize();
            return new SVGImage(root, (int) Math.round(size.getWidth()), (int) Math.round(size.getHeight()));
        } catch (final IOException | RuntimeException e) {
            // Batik reports bad markup and bad attribute values also as unchecked exceptions
            // (BridgeException, DOMException, ClassCastException for a non-SVG root).
            throw new IOException("Invalid SVG: " + e.getMessage(), e);
        } finally {
            context.dispose();
        }
    }

    /** Unpacks the stream when it starts with the gzip magic number. */
    private static InputStream uncompressed(final InputStream stream) throws IOException {
        final InputStream in = new BufferedInputStream(stream);
        in.mark(2);
        final int b0 = in.read();
        final int b1 = in.read();
        in.reset();
        return b0 == 0x1f && b1 == 0x8b ? new GZIPInputStream(in) : in;
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    /** Paints the document with its origin at the origin of {@code g}. */
    void paint(final Graphics2D g) {
        if (root != null) {
            root.paint(g);
        }
    }
}
