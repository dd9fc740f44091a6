import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    Image fontImage;
    byte[][] glyphMetrics;
    int spacing;     // extra horizontal gap between characters
    int ascent;      // vertical offset adjusting baseline to line top
    int glyphCount;

    public BitmapFont() {
        this.spacing = 1;
        this.ascent = 1;
        // The metrics cover glyph indices 0..126, which are mapped codes 32..158.
        this.glyphCount = 127;

        if (this.glyphMetrics == null) loadMetrics();
        if (this.fontImage == null) loadImage();
    }

    // metrics table row layout
    // [0][1] = glyph x/y in the font image, [2][3] = glyph width/height,
    // [4][5] = drawing offset x/y

    /** Compute the drawing origin for horizontal and vertical text alignment. */
    private final int[] alignOffsets(String text, int anchor, int pos, int count) {
        // Only BOTTOM, VCENTER, RIGHT and HCENTER move the origin; other bits keep the top-left.
        int[] dxdy = new int[2];
        int lineH = getLineHeight();
        int strW = measureChars(text, pos, count); // width of the substring

        if ((anchor & Graphics.BOTTOM) > 0) dxdy[1] -= lineH; // align bottom
        if ((anchor & Graphics.VCENTER) > 0) dxdy[1] -= lineH >> 1; // align center vertically
        if ((anchor & Graphics.RIGHT) > 0) dxdy[0] -= strW; // align right
        if ((anchor & Graphics.HCENTER) > 0) dxdy[0] -= strW >> 1; // align center horizontally

        return dxdy;
    }

    public final int charAdvance(char ch) {
        // Metric bytes are signed, so widths above 127 read as negative. Line breaks advance by 0,
        // but drawing never moves to a new line.
        int w = this.spacing + this.glyphMetrics[2][charIndex(ch)];
        if ((ch == '\n') | (ch == '\r')) w = 0;
        return w;
    }

    // read font metrics from resource file
    private final void loadMetrics() {
        // The resource holds 6 bytes per glyph, glyph by glyph. They are stored field-major here,
        // so glyphMetrics[field][index] reads one field of any glyph.
        byte[] data = Resources.instance.loadBytes("cf", this.glyphCount * 6);
        this.glyphMetrics = new byte[6][this.glyphCount + 2];
        int i = 0;
        for (int ch = 0; ch < this.glyphCount; ++ch) {
            for (int field = 0; field < 6; ++field) this.glyphMetrics[field][ch] = data[i++];
        }
    }

    private final void loadImage() {
        try { this.fontImage = Image.createImage("/fnt.png"); } catch (Exception ignored) {}
    }

    /** Draw a single character at (ax, ay) and return its advance width. */
    private int drawChar(Graphics g, char ch, int ax, int ay) {
        // The caller's clip is saved here and restored after drawing.
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();

        int idx = charIndex(ch);
        byte offsetX = this.glyphMetrics[4][idx];
        byte offsetY = this.glyphMetrics[5][idx];
        int cellW = this.glyphMetrics[2][idx];
        int cellH = this.glyphMetrics[3][idx];

        // clip to glyph bounds around the drawing offset
        g.setClip(ax + offsetX, ay - offsetY - cellH, cellW, cellH);

        // offset draw so only the target glyph cell is visible
        g.drawImage(this.fontImage,
                    ax - this.glyphMetrics[0][idx] + offsetX,
                    ay - this.glyphMetrics[1][idx] - offsetY - cellH,
                    Graphics.TOP | Graphics.LEFT);

        g.setClip(savedX, savedY, savedW, savedH);
        return charAdvance(ch);
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawAligned(g, s, 0, s.length(), x, y, anchor);
    }

    public final void drawAligned(Graphics g, String text, int pos, int count, int ax, int ay, int anchor) {
        int px = ax;
        // py is each glyph's bottom reference, so with no vertical anchor bits ay is the top of
        // the line.
        int py = ay + getLineHeight() - this.ascent;

        int[] align = alignOffsets(text, anchor, pos, count);
        px += align[0];
        py += align[1];

        for (int i = pos; i < pos + count; ++i)
            px += drawChar(g, text.charAt(i), px, py);
    }

    public static BitmapFont create() {
        return new BitmapFont();
    }

    public final int getLineHeight() {
        return this.ascent + this.glyphMetrics[3][charIndex(1049)]; // height of the glyph for U+0419
    }

    // map character code to glyph index
    private int charIndex(int code) {
        int ch = code;

        // U+0410 (1040) becomes 192.
        if (ch > 848) ch -= 848; // Unicode Cyrillic -> cp1251 codes

        if (ch >= 97 & ch <= 122) ch -= 32; // a-z -> A-Z
        else if (ch >= 192 & ch <= 223) ch -= 96; // upper-case Cyrillic (cp1251)
        else if (ch >= 224 & ch <= 255) ch -= 128; // lower-case Cyrillic folded to upper case

        // 'a' (97) becomes 65 and then 33, the same index as 'A'. U+0419 ends at 73.
        ch -= 32; // skip control characters

        // Codes outside the table fall back to index 0, the glyph for code 32.
        if ((ch < 0 | ch >= this.glyphCount)) ch = 0;

        return ch;
    }

    public final int measureWidth(String s) {
        int w = 0;
        int len = s.length();
        for (int i = 0; i < len; ++i) w += charAdvance(s.charAt(i));
        return w;
    }

    /** Measure width of a substring within text. */
    private int measureChars(String text, int pos, int count) {
        int w = 0;
        for (int i = 0; i < count; ++i) w += charAdvance(text.charAt(i + pos));
        return w;
    }

}
