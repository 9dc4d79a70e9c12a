import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Jobs 8-16: the session with the server stand-in (stubs/start-server), from the MIDlet's start. */
public class SessionTest {
    private final java.util.List<Party> parties = new ArrayList<>();

    @After
    public void logOut() throws Exception {
        for (Party party : parties) {
            party.close();
        }
    }

    private Party party(String user, String domain) throws Exception {
        Party party = new Party(user, domain);
        parties.add(party);
        return party;
    }

    /** Starts the app, creates the seeded account's profile and selects it. */
    private List connect(int sortOrder) throws Exception {
        Phone.start();
        Phone.waitForScreen("Profile List");
        Phone.createProfile("Group", "admin@localhost", "secret", sortOrder);
        Phone.select(1);
        Phone.waitFor("the contact list", () -> Phone.current() instanceof List
                && Phone.current().getTitle().equals("Group") && ((List) Phone.current()).size() == 5);
        return (List) Phone.current();
    }

    private Form chat(String name) throws Exception {
        Phone.waitForScreen("Group");
        Phone.select(name);
        Phone.waitForScreen("Chat with " + name);
        return (Form) Phone.current();
    }

    private Alert refused(String email, String password) throws Exception {
        Phone.createProfile("Bad", email, password, 0);
        Phone.select("Bad");
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
        return (Alert) Phone.current();
    }

    @Test
    public void connectShowsContactsAndRefusalsReturnToTheProfiles() throws Exception {
        connect(0);
        Phone.start();
        Phone.waitForScreen("Profile List");
        assertEquals("Login refused", refused("admin@localhost", "wrong").getString());
        Phone.command("OK");
        Phone.waitForScreen("Profile List");
        assertTrue(refused("admin@nowhere.invalid", "secret").getString().length() > 0);
    }

    @Test
    public void contactsAreOrderedByStatusThenNameOrByName() throws Exception {
        List home = connect(0);
        assertEquals(Arrays.asList("Carol", "Alice", "Bob", "Info", "user"), Phone.entries(home));
        assertSame(Buddy.uninvitedIcon, home.getImage(0));
        assertSame(Buddy.offlineIcon, home.getImage(1));
        party("alice", "localhost").send("<presence><show>dnd</show></presence>");
        party("bob", "localhost").send("<presence/>");
        Phone.waitFor("Bob online", () -> Phone.entries(home).get(0).equals("Bob"));
        assertEquals(Arrays.asList("Bob", "Alice", "Carol", "Info", "user"), Phone.entries(home));
        List byName = connect(1);
        Phone.waitFor("Alice and Bob online", () -> byName.getImage(1) == Buddy.onlineIcon);
        assertEquals(Arrays.asList("Alice", "Bob", "Carol", "Info", "user"), Phone.entries(byName));
        assertEquals("Chat with Alice", chat("Alice").getTitle());
    }
}
