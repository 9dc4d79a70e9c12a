/*
 * Exercises the profile list and editor, each test on a freshly started MIDlet. Tests create
 * profiles through the editor screen, then check the list's entries, the editor's saved fields,
 * deletion, cancel, closing, and which profile a restart connects.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-7: the profile list and editor, from the MIDlet's start. */
public class ProfilesTest {
    @Before
    public void start() throws Exception {
        // Every test begins from a new start that shows the profile list.
        Phone.start();
        Phone.waitForScreen("Profile List");
    }

    private List list() {
        return (List) Phone.current();
    }

    @Test
    public void startShowsTheProfileList() {
        assertEquals(Arrays.asList("Create Profile..."), Phone.entries(list()));
    }

    @Test
    public void createStoresTheProfileAndListsIt() throws Exception {
        Phone.createProfile("Home", "me@nowhere.invalid", "pw", 0);
        assertEquals(Arrays.asList("Create Profile...", "Home"), Phone.entries(list()));
    }

    @Test
    public void editShowsSavedValuesAndStoresChanges() throws Exception {
        Phone.createProfile("Home", "me@nowhere.invalid", "pw", 1);
        // Index 1 is the profile just created, after the create entry at 0.
        list().setSelectedIndex(1, true);
        Phone.command("[Edit]");
        Phone.waitForScreen("Configure Your Profile");
        Form form = (Form) Phone.current();
        assertEquals("Home", ((TextField) form.get(0)).getString());
        assertEquals("me@nowhere.invalid", ((TextField) form.get(1)).getString());
        assertEquals("pw", ((TextField) form.get(2)).getString());
        assertEquals(1, ((javax.microedition.lcdui.ChoiceGroup) form.get(7)).getSelectedIndex());
        Phone.type(0, "Work");
        Phone.command("Save");
        Phone.waitForScreen("Profile List");
        assertEquals(Arrays.asList("Create Profile...", "Work"), Phone.entries(list()));
    }

    @Test
    public void deleteRemovesTheProfile() throws Exception {
        Phone.createProfile("Home", "me@nowhere.invalid", "pw", 0);
        list().setSelectedIndex(1, true);
        Phone.command("[Edit]");
        Phone.waitForScreen("Configure Your Profile");
        Phone.command("Delete");
        Phone.waitForScreen("Profile List");
        assertEquals(Arrays.asList("Create Profile..."), Phone.entries(list()));
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        // Edit on the create entry opens the editor, and Cancel must leave the list unchanged.
        Phone.command("[Edit]");
        Phone.waitForScreen("Configure Your Profile");
        Phone.type(0, "Home");
        Phone.command("Cancel");
        Phone.waitForScreen("Profile List");
        assertEquals(Arrays.asList("Create Profile..."), Phone.entries(list()));
    }

    @Test
    public void closeEndsTheMidlet() throws Exception {
        Phone.command("[Close]");
        // The MIDlet counts as ended once the emulator holds no context for it.
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Skittle.instance) == null);
    }

    @Test
    public void startConnectsTheOneDefaultProfile() throws Exception {
        // Three profiles are saved in turn; the last one saved is expected to be the default and
        // the one that a restart connects.
        Phone.createProfile("First", "first@nowhere.invalid", "pw", 0);
        Phone.createProfile("Second", "second@nowhere.invalid", "pw", 0);
        Phone.createProfile("Third", "third@nowhere.invalid", "pw", 0);
        // Calls startApp again on the running MIDlet to repeat the start-up path with the same
        // record store.
        Skittle.instance.startApp();
        Phone.waitFor("the default profile's session", () -> SessionManager.getInstance().context != null
                && SessionManager.getInstance().context.roster.profile.name.equals("Third"));
        int defaults = 0;
        // Reads the store directly and sums isDefault over all records, of which exactly one must
        // carry 1.
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
            Profile profile = new Profile();
            profile.deserialize(e.nextRecord());
            defaults += profile.isDefault;
        }
        assertEquals(1, defaults);
    }
}
