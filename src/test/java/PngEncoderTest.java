/*
 * Checks PngEncoder against fixture PNGs. It opens each file, cuts regions plain (transform 0) or
 * mirrored (transform 2), and compares the resulting pixels. Other cases clamp out-of-range
 * regions and reject files open cannot read. The emulator is started once so Image can be used.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class PngEncoderTest {

    /**
     * T stands for any fully transparent pixel; R and G are opaque ARGB.
     */
    static final int T = 0, R = 0xFFFF0000, G = 0xFF00FF00;

    @BeforeClass
    public static void startEmulator() {
        Headless.main(new String[] {"--appclassloader", "system", "MainMIDlet"});
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Any pixel with alpha 0 becomes T whatever its RGB, so transparent pixels compare equal.
        for (int i = 0; i < rgb.length; i++) if ((rgb[i] >>> 24) == 0) rgb[i] = T;
        return rgb;
    }

    // regions.png: 15x8 at bit depth 4, so each row ends in half a byte; row 0 is all green, row 2
    // is R R R R G G and then transparent.
    @Test
    public void cutsPlainAndMirroredRegions() throws Exception {
        PngEncoder png = PngEncoder.open("/regions.png");
        assertEquals(15, png.getWidth());
        assertEquals(8, png.getHeight());

        assertArrayEquals(new int[] {R, R, R, R, G, G, T},
                pixels(PngEncoder.createImage(png, 0, 2, 7, 1, 0)));
        assertArrayEquals(new int[] {T, G, G, R, R, R, R},
                pixels(PngEncoder.createImage(png, 0, 2, 7, 1, 2)));
        // Rows srcY.. are copied in order, each mirrored within the region.
        assertArrayEquals(new int[] {G, G, G, G, G, T, T, T, T, T, G, G, R, R, R},
                pixels(PngEncoder.createImage(png, 1, 0, 5, 3, 2)));
    }

    // tall.png: 8x1638 at bit depth 4, transparent but for its last two rows, green and red. Its
    // first IDAT ends right after row 1636, and so does the first IDAT of the whole image cut out.
    @Test
    public void readsAndWritesRowsAcrossIdatChunks() throws Exception {
        PngEncoder png = PngEncoder.open("/tall.png");
        int[] rgb = pixels(PngEncoder.createImage(png, 0, 0, 8, 1638, 0));
        assertEquals(8 * 1638, rgb.length);
        // Index 8 * 1636 - 1 is the last pixel of row 1635, and 8 * 1636 starts row 1636, the
        // green row after the chunk boundary.
        assertEquals(T, rgb[8 * 1636 - 1]);
        assertEquals(G, rgb[8 * 1636]);
        assertEquals(R, rgb[8 * 1637]);
    }

    @Test
    public void clampsRegionsToTheImage() throws Exception {
        PngEncoder png = PngEncoder.open("/regions.png");
        // An origin past the edge falls back to 0.
        assertArrayEquals(new int[] {R, R, R}, pixels(PngEncoder.createImage(png, 99, 2, 3, 1, 0)));
        assertArrayEquals(new int[] {G, G}, pixels(PngEncoder.createImage(png, 0, 99, 2, 1, 0)));
        // A size past the edge is trimmed to fit.
        Image trimmed = PngEncoder.createImage(png, 3, 6, 20, 5, 0);
        // Width 20 from x = 3 trims to 15 - 3 = 12, and height 5 from y = 6 trims to 8 - 6 = 2.
        assertEquals(12, trimmed.getWidth());
        assertEquals(2, trimmed.getHeight());
    }

    @Test
    public void rejectsWhatItCannotRead() throws Exception {
        // Each path must make open throw IOException; fail(path) names any that opened.
        for (String path : new String[] {"/truecolor.png", "/deflated.png", "/missing.png"}) {
            try {
                PngEncoder.open(path);
                fail(path);
            } catch (IOException expected) {
            }
        }
    }
}
