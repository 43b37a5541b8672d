/*
 * Reads an image through the given file connection, shrinks it to the width of FileBrowser's image
 * form when it is wider, and puts it into FileBrowser's image item. On any failure the item gets a
 * fixed icon and the status item gets a message.
 */
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

final class ImageLoader implements Runnable {
    private final FileConnection file;

    ImageLoader(final FileConnection file) {
        this.file = file;
    }
    
    public final void run() {
        InputStream in = null;
        try {
            Image image = Image.createImage(in = file.openInputStream());
            // Only width is compared; the height keeps the aspect ratio, e.g. 480x320 on a
            // 240-wide form gives 240 by 320*240/480 = 160, multiplying first so integer division
            // keeps the ratio.
            if (image.getWidth() > FileBrowser.getImageForm().getWidth()) {
                // Image is too large; we need to scale the image.
                image = NokiaThemeBuilder.scaleImage(image,
                        FileBrowser.getImageForm().getWidth(), 
                        (image.getHeight() 
                            * FileBrowser.getImageForm().getWidth() / image.getWidth()));
            }
            in.close();
            FileBrowser.getImageItem().setImage(image);
        } catch (final SecurityException e) {
            FileBrowser.getImageItem().setImage(FileBrowser.getIcons()[7]);
            FileBrowser.getImageStatusItem().setText("No access to the file.  " + e.toString());
        } catch (final OutOfMemoryError e) {
            FileBrowser.getImageItem().setImage(FileBrowser.getIcons()[7]);
            FileBrowser.getImageStatusItem().setText("Out of memory  " + e.toString());
        } catch (final Throwable t) {
            FileBrowser.getImageItem().setImage(FileBrowser.getIcons()[7]);
            FileBrowser.getImageStatusItem().setText("Error:" + t.toString());
        } finally {
            try {
                in.close();
            } catch (final Throwable t) {}
        }
    }
}
