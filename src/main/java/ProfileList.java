/*
 * Opens the profile record store, lists every stored Profile behind a fixed "Create Profile..."
 * entry, and routes the list's commands. Edit opens ProfileEditor on the selected or a blank
 * profile, Close ends the MIDlet through Skittle.instance, and selecting a profile starts a
 * session through SessionManager. With connectDefault set, the first stored profile marked as
 * default is started at once and the list is never shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Displays a list of profiles.  Also has commands to edit/select/close
 * the list.
 */
public final class ProfileList implements CommandListener {
    public Command editCommand;
    public Command closeCommand;
    private List profileList;
    private RecordStore recordStore;
    public Display display;
    /**
     * Profiles in list order, offset by one from the list because index 0 is the create entry.
     */
    public Vector profiles;
    /**
     * Shows the profile list.
     */
    public ProfileList(Display display) {
        this(display, false);
    }
       
    /**
     * Shows the profile list.
     * @param connectDefault If false, user input is required.  If true, we try to connect
     * to the default profile.
     */
    public ProfileList(Display display, boolean connectDefault) {
        char[] rsName = {
            'j', 'a', 'b', 'b', 'e', 'r', 'R', 'e', 'c', 'o', 'r', 'd', 's'
        };

         try {
            // The store is created if absent. If opening fails, recordStore stays null, the
            // enumeration below throws into the outer catch, and the list shows only the create
            // entry.
            recordStore = RecordStore.openRecordStore(new String(rsName), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.display = display;
        editCommand = new Command("[Edit]", Command.BACK, 0);
        closeCommand = new Command("[Close]", Command.BACK, 0);
        profileList = new List("Profile List", List.IMPLICIT);
        profileList.addCommand(editCommand);
        profileList.addCommand(closeCommand);
    profileList.append("Create Profile...", Buddy.offlineIcon);
    try {
            profiles = new Vector();
            RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
            boolean done = false;
            Profile profile = null;

            // With connectDefault, scanning stops at the first default profile; records read
            // before it are still added.
            while (e.hasNextElement() && !done) {
                try {
                    Profile buf = new Profile();
                    buf.recordId = e.nextRecordId();
                    // A record that fails to deserialize is skipped, and because appending comes
                    // after deserialize, it is neither listed nor kept.
                    buf.deserialize(recordStore.getRecord(buf.recordId));
               profileList.append(buf.name, Buddy.onlineIcon);
               profiles.addElement(buf);
                    if (buf.isDefault > 0 && connectDefault) {
                        profile = buf;
                        done = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (done) {
                // When a session starts here, the list is never made current and no listener is
                // set.
                SessionManager.getInstance().start(display, profile);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        profileList.setCommandListener(this);
        display.setCurrent(profileList);
    }

    /**
     * Processes close and edit commands from the profile list.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.equals(editCommand)) {
            Profile profile = new Profile();
            // Index 0 is the create entry, so Edit there opens a blank Profile; otherwise list
            // index i maps to profiles element i - 1.
            if (profileList.getSelectedIndex() != 0) {
                try {
               profile = (Profile)profiles.elementAt(profileList.getSelectedIndex() - 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The editor receives this list's open store and closes it when it finishes.
            new ProfileEditor(display, profile, recordStore);
        } else if (c.equals(closeCommand)) {
            try {
                Skittle.instance.destroyApp(true);
                Skittle.instance.notifyDestroyed();
            } catch (MIDletStateChangeException ex) {
                ex.printStackTrace();
            }
        } else {
            // Any other command, such as the implicit list's select, connects with the selected
            // profile; on the create entry it behaves like Edit.
            if (profileList.getSelectedIndex() != 0) {
                try {
               SessionManager manager = SessionManager.getInstance();
                    if (manager != null) {
                   manager.start(display, (Profile) profiles.elementAt(profileList.getSelectedIndex() - 1));
                    }
                } catch (Exception ex) {
                    // A failure to start the session shows an alert that returns to the list.
                    display.setCurrent(new Alert("Connection", ex.toString(), null, AlertType.ERROR), profileList);
                }
            } else {
               this.commandAction(editCommand, d);
            }
        }
    }
}
