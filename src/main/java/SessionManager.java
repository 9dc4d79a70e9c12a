/*
 * Starts a session for a profile. start() builds a fresh ChatContext with a home list titled by
 * the profile's name and a Roster, then hands off to run() on a new thread. run() connects, shows
 * the home list and listens until the connection fails. Any failure is shown as an alert, and
 * dismissing it opens the profile list again.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Starts the session of a profile: connects on a thread of its own and shows the home screen.
 */
public final class SessionManager implements Runnable, CommandListener {
    private static SessionManager instance = new SessionManager();
    /** The session last started. */
    public ChatContext context;

    public static SessionManager getInstance() {
        return instance;
    }

    public final void start(Display display, Profile profile) {
        context = new ChatContext();
        context.display = display;
        context.homeForm = new List(profile.name, List.IMPLICIT);
        context.screen = context.homeForm;
        context.roster = new Roster(context, profile);
        new Thread(this).start();
    }

    public final void run() {
        // Copied to a local so that a later start() replacing context does not redirect this
        // thread.
        ChatContext session = context;
        try {
            session.roster.connect();
            session.display.setCurrent(session.homeForm);
            session.roster.listen();
        } catch (Exception ex) {
            // Falls back to toString() when the exception has no message, so the alert is never
            // blank.
            Alert alert = new Alert("Connection", ex.getMessage() == null ? ex.toString() : ex.getMessage(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            alert.setCommandListener(this);
            session.display.setCurrent(alert);
        }
    }

    /**
     * Dismissing the alert returns to the profile list.
     */
    public final void commandAction(Command c, Displayable d) {
        // Uses the display of the session last started.
        new ProfileList(context.display);
    }
}
