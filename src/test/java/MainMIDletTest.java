/*
 * Runs MainMIDlet in the headless emulator and drives its canvas. The test waits for the screen to
 * appear, checks its size and first painted pixel, then fires the soft-key commands through the
 * display to toggle mirroring and end the MIDlet.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MainMIDletTest {

    @Test
    public void startsShowsTheScreenAndEndsOnExit() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "MainMIDlet"});
        MainMIDlet midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // setCurrent may happen after main returns, so the test polls for up to 100 × 50 ms.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) Thread.sleep(50);
        MainCanvas canvas = (MainCanvas) display.getCurrent();
        assertEquals(128, canvas.getWidth());
        assertEquals(110, canvas.getHeight());

        Image screen = Image.createImage(128, 110);
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // paint fills with colour 0 first, so the top-left pixel is black.
        assertEquals(0, pixel[0] & 0xFFFFFF);

        // The soft-key commands, in the order MainCanvas adds them: Select, Exit.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector<?> commands = (Vector<?>) getCommands.invoke(canvas);
        display.commandAction((Command) commands.elementAt(0), canvas);
        // mirrored starts false, so a single Select leaves it true.
        assertTrue(midlet.mirrored);
        display.commandAction((Command) commands.elementAt(1), canvas);
        // After Exit the bridge no longer holds this MIDlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
