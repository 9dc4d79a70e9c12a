import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * State shared by the screens of one session.
 */
public final class ChatContext {
    public Display display;
    /** The screen whose width the banners take. */
    public Displayable screen;
    /** The home screen: the contact list. */
    public List homeForm;
    public Roster roster;
    /** Full JID bound for this session. */
    public String ownAddress = "";
    public Styles styles = new Styles();
}
