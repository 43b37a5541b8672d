/*
 * Converts the SVG file selected in FileBrowser into a PNG written beside it. It opens the current
 * path plus the selected list entry, renders the SVG at its viewport size into a mutable Image
 * through the scalable graphics API, encodes that image with ImageEncoder and writes the bytes to
 * a file with a ".png" extension. The gauge label names each stage and the log form collects the
 * paths. On success the browser list is refreshed and shown again; on failure the log form is
 * cleared and given a Back command.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m2g.SVGImage;
import javax.microedition.m2g.ScalableGraphics;

final class SvgToPngConverter implements Runnable {

    /**
     * The browser list whose selected entry names the source file; it also receives the refresh
     * command.
     */
    private final FileBrowser owner;
    private final Gauge progressGauge;
    private final Form logForm;
    
    SvgToPngConverter(final FileBrowser owner, final Gauge progressGauge,
            final Form logForm) {
        this.owner = owner;
        this.progressGauge = progressGauge;
        this.logForm = logForm;
    }
    
    public final void run() {
        FileConnection svgFile = null;
        InputStream svgStream = null;
        FileConnection pngFile = null;
        OutputStream out = null;
        try {

            svgFile = (FileConnection) Connector.open(
                    FileBrowser.getCurrentPath().toString() + owner.getString(owner.getSelectedIndex()),
                    Connector.READ);

            if (!svgFile.exists()) {
                throw new Exception("File not found!");
            }
            // Passing null as the external resource handler means resources the SVG refers to from
            // outside are not loaded.
            final SVGImage svgImage = (SVGImage) SVGImage.createImage(svgStream = svgFile.openInputStream(), null);

            // Create an image as big as the SVG viewport
            final Image img = Image.createImage(svgImage.getViewportWidth(), svgImage.getViewportHeight());

            // Get the image's graphics object

            final Graphics g = img.getGraphics();

            // Create a scalable graphics object
            final ScalableGraphics sg = ScalableGraphics.createInstance();

            // Bind the scalable graphics object to the image's graphics object
            sg.bindTarget(g);

            // Render the SVG contents on the image using high rendering quality
            progressGauge.setLabel("Rendering");
            sg.setRenderingQuality(ScalableGraphics.RENDERING_QUALITY_HIGH);
            // render is only valid between bindTarget and releaseTarget; the quality set just
            // before applies to it.
            sg.render(0, 0, svgImage);
            // Release the target image's graphics object
            sg.releaseTarget();

            // Encode the image as PNG
            progressGauge.setLabel("Converting");
            final byte[] pngImage = ImageEncoder.encode(img, progressGauge);

            progressGauge.setLabel("Preservation");
            final String svgPath = FileBrowser.getCurrentPath().toString()
                    + owner.getString(owner.getSelectedIndex());
            logForm.append(svgPath + "\n" + FileBrowser.getCurrentPath().toString() + "\n");
            final String pngPath = new StringBuffer(svgPath.substring(0, svgPath.lastIndexOf('.') + 1))
                .append("png").toString();
            logForm.append(pngPath + "\n");
            pngFile = (FileConnection) Connector.open(pngPath,
                    Connector.READ_WRITE);
            // An existing PNG is deleted and created again, so no bytes of a longer old file
            // remain after the new data.
            if (pngFile.exists()) {
                logForm.append("overwrite the file" + pngFile.getName());
                pngFile.delete();
            }
            pngFile.create();
            out = pngFile.openOutputStream();
            out.write(pngImage, 0, pngImage.length);

            // Sends the refresh command straight to the browser's handler so the new file appears
            // in the list before it is shown.
            owner.commandAction(FileBrowser.getRefreshCommand(), FileBrowser.getInstance());
            FileBrowser.getDisplay().setCurrent(FileBrowser.getInstance());
        } catch (final OutOfMemoryError ome) {
            logForm.deleteAll();
            logForm.append("Out of memory");
            logForm.addCommand(FileBrowser.getBackCommand());
        } catch (final Throwable t) {
            logForm.deleteAll();
            logForm.append("Error: " + t.getMessage());
            logForm.addCommand(FileBrowser.getBackCommand());
        } finally {
            // Both files are released whether the conversion succeeds or fails.
            try {
                if (svgStream != null) svgStream.close();
                if (svgFile != null) svgFile.close();
                if (out != null) out.close();
                if (pngFile != null) pngFile.close();
            } catch (final IOException e) {
            }
        }
    }
}
