import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: its start shows the profile list and connects the default profile.
 */
public final class Skittle extends MIDlet {
    public static Skittle instance;

    protected void startApp() {
        instance = this;
        new ProfileList(Display.getDisplay(this), true);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
