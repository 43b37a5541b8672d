/*
 * Encodes a 64×48 image of random ARGB pixels with ImageEncoder, then decodes the bytes with
 * ImageIO. Every decoded pixel must equal the source image's own pixel.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEDevice;

public class ImageEncoderTest {

    /** The emulator's default device, set up as its headless launcher does. */
    @BeforeClass
    public static void device() {
        // Sets up the default device with an in-memory record store, once, before the lcdui Image
        // calls below.
        ArrayList params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        new Common(MidletDriver.headlessContext(new ArrayList<String>())).initParams(params,
                MidletDriver.defaultDevice(), J2SEDevice.class);
    }

    @Test
    public void alphaAndAnImageOverOneIdatChunkDecodeToTheSourcePixels() throws Exception {
        // Random pixels, alpha too, do not compress: about 12 KiB of IDAT data, two chunks.
        int width = 64, height = 48;
        int[] argb = new int[width * height];
        Random random = new Random(4);
        for (int i = 0; i < argb.length; i++) argb[i] = random.nextInt();
        Image image = Image.createRGBImage(argb, width, height, true);
        // Pixels are compared against what the image reports, not against argb, so a change made
        // when the image stores them is not blamed on the encoder.
        int[] source = new int[argb.length];
        image.getRGB(source, 0, width, 0, 0, width, height);

        BufferedImage png = ImageIO.read(new ByteArrayInputStream(ImageEncoder.encode(image, new Gauge("", false, 1, 0))));

        for (int i = 0; i < source.length; i++) {
            // The index is row-major: pixel 65 is x = 1, y = 1.
            assertEquals("pixel " + i, source[i], png.getRGB(i % width, i / width));
        }
    }
}
