/*
 * Starts the MIDlet by loading the bitmap font and cutting one 16x16 sprite twice from the sheet,
 * once plain and once with transform 2 (the mirrored cut that PngEncoderTest checks). It then
 * shows an anonymous MainCanvas whose paint picks one of the two images by the shared mirrored
 * flag. keyPressed flips that flag and repaints, or destroys the MIDlet. Both images and the font
 * must exist before the canvas is shown, since paint reads them unguarded.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: loads the font, cuts the sprite from its sheet as it is and mirrored, and shows the
 * 128x110 screen. Select switches the sprite between the two, Exit ends the MIDlet.
 */
public class MainMIDlet extends MIDlet {

    BitmapFont font;
    Image sprite;
    Image mirroredSprite;
    boolean mirrored;

    protected void startApp() throws MIDletStateChangeException {
        try {
            this.font = BitmapFont.create();
            PngEncoder sheet = PngEncoder.open("/sprites.png");
            this.sprite = PngEncoder.createImage(sheet, 0, 0, 16, 16, 0);
            this.mirroredSprite = PngEncoder.createImage(sheet, 0, 0, 16, 16, 2);
        } catch (Exception e) {
            throw new MIDletStateChangeException(e.toString());
        }

        Display.getDisplay(this).setCurrent(new MainCanvas() {
            public void paint(Graphics g) {
                // Colour 0 paints the whole canvas black before the sprite, so the previously
                // drawn image does not show through.
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                Image shown = mirrored ? mirroredSprite : sprite;
                // Both anchors centre the 16x16 sprite on (64, 50), so its top-left is at (56,
                // 42).
                g.drawImage(shown, 64, 50, Graphics.VCENTER | Graphics.HCENTER);
                font.drawString(g, "SELECT: MIRROR", 64, 104, Graphics.BOTTOM | Graphics.HCENTER);
            }

            protected void keyPressed(int keyCode) {
                if (keyCode == -7) notifyDestroyed();
                else if (keyCode == -6) {
                    // Only this flag changes between paints, and repaint() schedules the redraw
                    // that swaps the image.
                    mirrored = !mirrored;
                    repaint();
                }
            }
        });
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}
}
