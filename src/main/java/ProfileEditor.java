/*
 * Builds and shows a form prefilled from one Profile, and on a command writes the result back to
 * the record store passed in by ProfileList. Save copies every field into the profile, adds or
 * overwrites its record, and clears the default flag on every other stored profile when this one
 * is the default. Delete removes the profile's record if it has one. A failed save shows an alert
 * and leaves the form and the store open; every other path, including Cancel, closes the store and
 * opens a new ProfileList, which reopens it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Displays a form for editing a Profile instance.  The RecordStore is given
 * so we can add/delete records.
 */
public final class ProfileEditor implements CommandListener {
     private Command deleteCommand;
     private Command cancelCommand;
     private ChoiceGroup rosterGroup;
     private ChoiceGroup sortGroup;
     private ChoiceGroup offlineGroup;
     private ChoiceGroup remoteMsgGroup;
     private ChoiceGroup resubscribeGroup;
    private Profile profile;
    private Display display;
    private TextField nameField;
    private TextField emailField;
    private TextField passwordField;
    private TextField autoReplyField;
    private TextField welcomeField;
    private ChoiceGroup acceptInvitesGroup;
    private Form form;
    private RecordStore recordStore;
    private Gauge volumeGauge;
    private Command saveCommand;

    /**
     * Constructs a new ProfileEditor
     */
    public ProfileEditor(Display display, Profile profile, RecordStore recordStore) {
        this.profile = profile;
        this.recordStore = recordStore;
        this.display = display;

         form = new Form("Configure Your Profile");
         // commandAction tells commands apart by identity, so their types only affect how the
         // device presents them.
         saveCommand = new Command("Save", Command.CANCEL, 1);
         deleteCommand = new Command("Delete", Command.OK, 0);
         cancelCommand = new Command("Cancel", Command.OK, 0);

         form.addCommand(deleteCommand);
         form.addCommand(cancelCommand);
         form.addCommand(saveCommand);
         form.setCommandListener(this);

        // The TextField constructor throws IllegalArgumentException if the initial text is longer
        // than the maximum size, so a stored name over 20 characters, or an email or password over
        // 40, fails here.
        nameField = new TextField("Profile name: ", this.profile.name, 20, TextField.ANY);
        emailField = new TextField("Gmail Address:", this.profile.email, 40, TextField.ANY);
        passwordField = new TextField("Password:", this.profile.password, 40, TextField.ANY);
        // TextField.ANY is 0, so PASSWORD alone still accepts any input while masking it.
        passwordField.setConstraints(TextField.PASSWORD);

        String throwAway[] = new String[0];
        // A single "Yes" option in a MULTIPLE group acts as a checkbox: on save, a selected index
        // 0 maps to 1 in the profile and an unselected one to 0.
        String trueFalse[] = {
             "Yes"
        };

        acceptInvitesGroup = new ChoiceGroup("Accept Invites?", ChoiceGroup.MULTIPLE, trueFalse, null);
        acceptInvitesGroup.setSelectedIndex(0, this.profile.acceptInvites != 0);

        resubscribeGroup = new ChoiceGroup("Auto Re-Subscribe?", ChoiceGroup.MULTIPLE, trueFalse, null);
        resubscribeGroup.setSelectedIndex(0, this.profile.autoResubscribe != 0);

        sortGroup = new ChoiceGroup("Contact List Sort:", ChoiceGroup.EXCLUSIVE, throwAway, null);
        sortGroup.append("Status,name", null);
        sortGroup.append("Name", null);
        // Sort order 0 selects "Status,name" and any other value selects "Name". Saving stores the
        // selected index, so the value becomes 0 or 1, which Buddy.isAfter checks for name-only
        // ordering.
        sortGroup.setSelectedIndex(0, this.profile.sortOrder == 0);
        sortGroup.setSelectedIndex(1, this.profile.sortOrder != 0);

     rosterGroup = new ChoiceGroup("Show Roster Contacts?", ChoiceGroup.MULTIPLE, trueFalse, null);
     rosterGroup.setSelectedIndex(0, this.profile.showRoster != 0);

     offlineGroup = new ChoiceGroup("Show Offline Contacts?", ChoiceGroup.MULTIPLE, trueFalse, null);
     offlineGroup.setSelectedIndex(0, this.profile.showOffline != 0);

        // The gauge runs from 0 to 10 while the stored volume is in tens, so 70 shows as 7;
        // integer division turns a stored 1 into 0.
        volumeGauge = new Gauge("Notification Volume:", true, 10, this.profile.volume / 10);

     remoteMsgGroup = new ChoiceGroup("Group Remote MSG?", ChoiceGroup.MULTIPLE, trueFalse, null);
     remoteMsgGroup.setSelectedIndex(0, this.profile.groupRemote != 0);

        welcomeField = new TextField("Welcome Message:", this.profile.getWelcome(), 2000, TextField.ANY);
        autoReplyField = new TextField("Service Autoreply:", this.profile.getAutoReply(), 2000, TextField.ANY);
     form.append(nameField);
     form.append(emailField);
     form.append(passwordField);
     form.append(rosterGroup);
     form.append(offlineGroup);
     form.append(remoteMsgGroup);
     form.append(resubscribeGroup);
     form.append(sortGroup);
     form.append(acceptInvitesGroup);
     form.append(volumeGauge);
        form.append(welcomeField);
        form.append(autoReplyField);
        display.setCurrent(form);
    }

    /**
     * Implements commands from command listener.
     */
    public final void commandAction(Command c, Displayable d) {
        // A record id of 0 marks a profile that was never saved, since record store ids start at
        // 1, so Delete on an unsaved profile only returns to the list.
        if (c.equals(deleteCommand) && profile.recordId != 0) {
            try {
                recordStore.deleteRecord(profile.recordId);
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (InvalidRecordIDException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        if (c.equals(saveCommand)) {
            profile.name = nameField.getString();
            profile.email = emailField.getString();
            profile.password = passwordField.getString();
            // Saving always clears the away message.
            profile.awayMessage = "";
            profile.jid = profile.computeJid();
            profile.welcome = this.welcomeField.getString();
            profile.autoReply = autoReplyField.getString();
            profile.showRoster = rosterGroup.isSelected(0) ? 1 : 0;
            profile.acceptInvites = acceptInvitesGroup.isSelected(0) ? 1 : 0;
            profile.sortOrder = sortGroup.getSelectedIndex();
            profile.showOffline = offlineGroup.isSelected(0) ? 1 : 0;
            profile.groupRemote = remoteMsgGroup.isSelected(0) ? 1 : 0;
            profile.autoResubscribe = resubscribeGroup.isSelected(0) ? 1 : 0;
            // A gauge value of 7 saves 70, and 0 saves 1 rather than 0; the constructor shows 1 as
            // 0 again.
            profile.setVolume(volumeGauge.getValue() == 0 ? 1 : volumeGauge.getValue() * 10);

            try {
                if (profile.recordId != 0) {
                    // An existing record is overwritten. A new profile is added and keeps its
                    // assigned id, so a later save overwrites that record instead of adding
                    // another.
                    recordStore.setRecord(profile.recordId, profile.serialize(), 0, profile.serialize().length);
                } else {
                    profile.recordId = recordStore.addRecord(profile.serialize(), 0, profile.serialize().length);
                }
                // only one profile may stay marked as default
                if (profile.isDefault > 0) {
                    // Every record, including the one just written, is read back, and only the
                    // others marked default are rewritten with the flag cleared.
                    RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
                    while (e.hasNextElement()) {
                        int id = e.nextRecordId();
                        Profile buf = new Profile();
                        buf.deserialize(recordStore.getRecord(id));
                        if (id != profile.recordId && buf.isDefault > 0) {
                            buf.isDefault = 0;
                            recordStore.setRecord(id, buf.serialize(), 0, buf.serialize().length);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // The alert returns to this form, and the method returns before closing the store,
                // so the user can retry with the same open store.
                display.setCurrent(new Alert("Profile", ex.toString(), null, AlertType.ERROR), form);
                return;
            }
        }
        try {
            // Delete, Cancel and successful saves all end here: the store is closed, and a fresh
            // ProfileList reopens it and lists the current records.
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        new ProfileList(display);
    }
}
