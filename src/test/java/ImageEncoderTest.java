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
        ArrayList params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        new Common(MidletDriver.headlessContext(new ArrayList<String>())).initParams(params,
                MidletDriver.defaultDevice(), J2SEDevice.class);
    }

    @Test
    public void pngDecodesToTheSourcePixels() throws Exception {
        int width = 61, height = 37;
        int[] argb = new int[width * height];
        Random random = new Random(4);
        for (int i = 0; i < argb.length; i++) {
            // Waves with rows of noise, alpha varying too: rows get each of the five filters.
            int x = i % width, y = i / width, v = (int) (120 + 100 * Math.sin(x / 7.0) * Math.cos(y / 5.0));
            argb[i] = y % 4 == 0 ? random.nextInt() : (v + x) << 24 | v << 16 | (x * y & 0xff) << 8 | (v ^ y);
        }
        Image image = Image.createRGBImage(argb, width, height, true);
        int[] source = new int[argb.length];
        image.getRGB(source, 0, width, 0, 0, width, height);
        Gauge gauge = new Gauge("rows", false, 1, 0);

        BufferedImage png = ImageIO.read(new ByteArrayInputStream(ImageEncoder.encode(image, gauge)));

        assertEquals(width, png.getWidth());
        assertEquals(height, png.getHeight());
        for (int i = 0; i < source.length; i++) {
            assertEquals("pixel " + i, source[i], png.getRGB(i % width, i / width));
        }
        assertEquals(height, gauge.getMaxValue());
        assertEquals(height, gauge.getValue());
    }
}
