/*
 * Checks BitmapFont's placement, glyph choice and measuring against a screen image. The loaded
 * glyph sheet is replaced with cells of distinct colours, so each drawn pixel's colour reveals
 * which glyph index landed there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class BitmapFontTest {

    static final int WHITE = 0xFFFFFF;

    static BitmapFont font;
    Image screen = Image.createImage(128, 110);
    Graphics g = screen.getGraphics();

    /**
     * Reads cf and fnt.png through BitmapFont.create(), then swaps the blank placeholder art for
     * cells of cf's 16-column grid of 5x7 glyphs, each glyph index i filled with colour i + 1.
     */
    @BeforeClass
    public static void createFont() {
        // Starting the headless emulator first gives lcdui the runtime it needs to create images.
        Headless.main(new String[] {"--appclassloader", "system", "MainMIDlet"});
        font = BitmapFont.create();
        // An 80-pixel sheet is 16 columns of 5-pixel glyphs, the layout the replacement cells
        // copy.
        assertEquals(80, font.fontImage.getWidth());
        // 80x56 holds 16 columns by 8 rows of 5x7 cells, enough for the 127 indices.
        font.fontImage = Image.createImage(80, 56);
        Graphics cells = font.fontImage.getGraphics();
        for (int i = 0; i < 127; i++) {
            // Colour i + 1 keeps glyph 0 distinct from black, so pixel(x, y) - 1 is the glyph
            // index.
            cells.setColor(i + 1);
            // Index 33 lands at x = 33 % 16 * 5 = 5, y = 33 / 16 * 7 = 14.
            cells.fillRect(i % 16 * 5, i / 16 * 7, 5, 7);
        }
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Dropping the alpha byte lets plain RGB colours be compared.
        return rgb[0] & 0xFFFFFF;
    }

    /** Asserts that the 5x7 glyph with index glyph is drawn with its top-left at (x, y), alone. */
    void assertGlyph(int glyph, int x, int y) {
        // Only the cell's two opposite corners are checked, and white left of, above and below it
        // shows the glyph was clipped to its own cell.
        assertEquals(glyph + 1, pixel(x, y));
        assertEquals(glyph + 1, pixel(x + 4, y + 6));
        assertEquals(WHITE, pixel(x - 1, y));
        assertEquals(WHITE, pixel(x, y - 1));
        assertEquals(WHITE, pixel(x, y + 7));
    }

    @Test
    public void drawsTextWhereTheAnchorSays() {
        font.drawString(g, "AB", 10, 20, Graphics.TOP | Graphics.LEFT);
        // 'A' draws glyph 33 at (10, 20), and the 6-pixel advance puts 'B' at 16; column 21 is the
        // 1-pixel gap after it.
        assertGlyph(33, 10, 20);
        assertGlyph(34, 16, 20);
        assertEquals(WHITE, pixel(21, 20));
        assertEquals(110, g.getClipHeight()); // the caller's clip is restored

        // "AB" is 12 wide and the line 8 high.
        font.drawString(g, "AB", 100, 60, Graphics.BOTTOM | Graphics.RIGHT);
        // Right at 100 and bottom at 60 give a top-left of (100 - 12, 60 - 8) = (88, 52).
        assertGlyph(33, 88, 52);
        font.drawString(g, "AB", 64, 90, Graphics.VCENTER | Graphics.HCENTER);
        // Centring on (64, 90) gives a top-left of (58, 86), so 'B' starts at 58 + 6 = 64.
        assertGlyph(34, 64, 86);

        // Only the substring "AB" of "CABD" is drawn and measured.
        font.drawAligned(g, "CABD", 1, 2, 40, 40, Graphics.TOP | Graphics.RIGHT);
        // Right-aligning the 12-pixel "AB" at 40 starts it at 28, so pixel 22, where 'C' would be,
        // stays white.
        assertGlyph(33, 28, 40);
        assertGlyph(34, 34, 40);
        assertEquals(WHITE, pixel(22, 40));
        assertEquals(WHITE, pixel(40, 40));
    }

    @Test
    public void drawsEachCharacterWithItsGlyph() {
        // Lower case, Latin and Cyrillic, takes the upper-case glyph; U+0419 and U+0439 are 73.
        font.drawString(g, "Aa\u0419\u0439", 2, 2, 0);
        assertGlyph(33, 2, 2);
        assertGlyph(33, 8, 2);
        assertGlyph(73, 14, 2);
        assertGlyph(73, 20, 2);
        // Codes outside the table, below 32 or past it, take the glyph of ' '.
        font.drawString(g, "\t\u2000", 2, 20, 0);
        assertGlyph(0, 2, 20);
        assertGlyph(0, 8, 20);
    }

    @Test
    public void measuresText() {
        assertEquals(8, font.getLineHeight());
        // Each glyph advances 6, its 5-pixel width plus a 1-pixel gap.
        assertEquals(6, font.charAdvance('a'));
        assertEquals(0, font.charAdvance('\n'));
        // 'A', 'b', U+0439 and ' ' advance 6 each and '\n' 0, so the width is 24.
        assertEquals(24, font.measureWidth("Ab\n\u0439 "));
    }
}
