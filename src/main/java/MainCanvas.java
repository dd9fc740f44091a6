/*
 * A canvas that sets up two soft-key commands once and turns them into key presses. It reports a
 * fixed 128 by 110 drawing area and paints nothing itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements CommandListener {

    private Command selectCommand;
    private Command exitCommand;

    public MainCanvas() {
        initCommands();
    }

    private final void initCommands() {
        // The null check stops a second call from adding the commands twice.
        if (this.selectCommand != null) return;

        this.selectCommand = new Command("Select", Command.OK, 1);
        this.exitCommand = new Command("Exit", Command.OK, 2);

        setCommandListener(this);
        addCommand(this.selectCommand);
        addCommand(this.exitCommand);
    }

    /**
     * Select arrives as key code -6 and Exit as -7 through keyPressed. Any other command is
     * ignored.
     */
    @Override
    public final void commandAction(Command cmd, Displayable disp) {
        // forward soft-key commands as key codes
        if (cmd == this.selectCommand) keyPressed(-6);
        else if (cmd == this.exitCommand) keyPressed(-7);
    }

    @Override
    public final int getHeight() { return 110; }

    @Override
    public final int getWidth() { return 128; }

    @Override
    public void paint(Graphics g) {}
}
