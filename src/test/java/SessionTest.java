/*
 * Runs sessions against a local XMPP server that is launched as an external process for each test,
 * with the admin account and its roster already seeded. Each test starts the MIDlet, creates and
 * selects a profile for that account, and waits for the home list. Party objects then log in as
 * contacts to send presence and messages and to await what the app sends them. The tests cover
 * login refusal, contact ordering, message display, presence display and sending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 8-16: the session with the server stand-in, new for each test, from the MIDlet's start. */
public class SessionTest {
    private final java.util.List<Party> parties = new ArrayList<>();
    private Process server;

    @Before
    public void startServer() throws Exception {
        // The server's output goes to target/server.log, and the wait below polls until port 5222
        // accepts a connection.
        server = new ProcessBuilder("stubs/start-server").redirectErrorStream(true)
                .redirectOutput(new java.io.File("target/server.log")).start();
        Phone.waitFor("the server", () -> {
            try (Socket socket = new Socket("localhost", 5222)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        // Parties close first, so their sockets end before the server is killed.
        for (Party party : parties) {
            party.close();
        }
        server.destroyForcibly();
        server.waitFor();
        // Restores the default time zone that the message test changes.
        TimeZone.setDefault(null);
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
        // The password must match the seeded account; sortOrder is the index chosen in the
        // editor's sort choice.
        Phone.createProfile("Group", "admin@localhost", "secret", sortOrder);
        Phone.select(1);
        // Five entries means the roster result has been applied, not just that the list is shown.
        Phone.waitFor("the contact list", () -> Phone.current() instanceof List
                && Phone.current().getTitle().equals("Group") && ((List) Phone.current()).size() == 5);
        return (List) Phone.current();
    }

    private Form chat(String name) throws Exception {
        Phone.waitForScreen("Group");
        Phone.select(name);
        Phone.waitFor("the chat", () -> Phone.current() instanceof Form);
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
        // Makes one successful connection, then a fresh start for the two failing logins.
        connect(0);
        Phone.start();
        Phone.waitForScreen("Profile List");
        // A wrong password draws the refusal message from connect().
        assertEquals("Login refused", refused("admin@localhost", "wrong").getString());
        Phone.command("OK");
        Phone.waitForScreen("Profile List");
        // An unreachable domain fails when the socket opens, with whatever non-empty message that
        // exception carries.
        assertTrue(refused("admin@nowhere.invalid", "secret").getString().length() > 0);
    }

    @Test
    public void contactsAreOrderedByStatusThenNameOrByName() throws Exception {
        List home = connect(0);
        // With sort order 0 and before any presence, the first entry carries the uninvited icon
        // and the next one the offline icon.
        assertEquals(Arrays.asList("Carol", "Alice", "Bob", "Info", "user"), Phone.entries(home));
        assertSame(Buddy.uninvitedIcon, home.getImage(0));
        assertSame(Buddy.offlineIcon, home.getImage(1));
        party("alice", "localhost").send("<presence><show>dnd</show></presence>");
        party("bob", "localhost").send("<presence/>");
        // Once a contact's presence is applied, a contact that comes online moves to the top.
        Phone.waitFor("Bob online", () -> Phone.entries(home).indexOf("Bob") == 0);
        assertEquals(Arrays.asList("Bob", "Alice", "Carol", "Info", "user"), Phone.entries(home));
        // Sort order 1 lists contacts by name regardless of presence.
        List byName = connect(1);
        Phone.waitFor("Alice and Bob online", () -> byName.getImage(1) == Buddy.onlineIcon);
        assertEquals(Arrays.asList("Alice", "Bob", "Carol", "Info", "user"), Phone.entries(byName));
        assertEquals("Chat with Alice", chat("Alice").getTitle());
    }

    @Test
    public void messagesShowStampedNewestFirstAndUnreadOnTop() throws Exception {
        // A fixed zone gives the stamp a known clock, and the hour is read here and again after
        // the messages arrive.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        List home = connect(0);
        Party bob = party("bob", "localhost");
        for (int i = 1; i <= 21; i++) {
            bob.send("<message to='admin@localhost' type='chat'><body>hello " + i + "</body></message>");
        }
        Phone.waitFor("Bob on top", () -> Phone.entries(home).indexOf("Bob") == 0);
        Form chat = chat("Bob");
        Phone.waitFor("21 messages", () -> Phone.text(chat.get(2)).endsWith("hello 21"));
        // Either hour reading is accepted, in case the clock passes an hour between them.
        String hours = "(" + hour + "|" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ")";
        assertTrue(Phone.text(chat.get(2)).matches("\\{" + hours + ":\\d\\d\\} : hello 21"));
        // Twenty-two items are the header and input field plus 20 messages, newest at item 2 and
        // the second message last, so the oldest of the 21 is no longer shown.
        assertEquals(22, chat.size());
        assertTrue(Phone.text(chat.get(21)).endsWith("hello 2"));
    }

    @Test
    public void presenceShowsInIconAndChatHeader() throws Exception {
        List home = connect(0);
        Party alice = party("alice", "localhost");
        alice.send("<presence><show>dnd</show><status>In class</status></presence>");
        // Busy presence with a status changes the icon on the home list and puts the status text
        // in the chat header.
        Phone.waitFor("Alice busy", () -> home.getImage(0) == Buddy.dndIcon);
        Form chat = chat("Alice");
        assertEquals(" In class ", Phone.text(chat.get(0)));
        // Going unavailable turns the icon to offline and replaces the header text.
        alice.send("<presence type='unavailable'/>");
        Phone.waitFor("Alice offline", () -> home.getImage(Phone.entries(home).indexOf("Alice")) == Buddy.offlineIcon);
        assertEquals(" <eff em ex I Tea> ", Phone.text(chat.get(0)));
    }

    @Test
    public void sendGoesPrivatelyAsItIsOrToTheWholeGroup() throws Exception {
        connect(0);
        Party alice = party("alice", "localhost");
        Party bob = party("bob", "localhost");
        Party info = party("info", "messenger.example");
        // Each party announces presence, so the app sees them all online before sending.
        for (Party party : parties) {
            party.send("<presence/>");
        }
        Form chat = chat("Alice");
        Phone.type(1, "a<b & c");
        Phone.command("[Send]");
        // A send in a contact's chat reaches that contact XML-escaped inside the wrapped private
        // text.
        alice.await("Private Message to you:\na&lt;b &amp; c\nNB:");
        assertTrue(Phone.text(chat.get(2)).endsWith(" : Private Message: a<b & c"));
        Phone.command("Home");
        chat("Info");
        Phone.type(1, "x&y");
        Phone.command("[Send]");
        // A contact on another domain gets the text as the body, escaped.
        info.await("<body>x&amp;y</body>");
        Phone.command("Home");
        // The chat named user relays to the whole group: each contact receives the text prefixed
        // with the sender, and the chat reports the relay to 5 members.
        chat = chat("user");
        Phone.type(1, "hi all");
        Phone.command("[Send]");
        alice.await("<body>Group Admin : hi all</body>");
        bob.await("<body>Group Admin : hi all</body>");
        assertTrue(Phone.text(chat.get(2)).endsWith("'hi all' was successfully relayed to all 5 group members"));
    }

    @Test
    public void blankSendFillsCannedTextAndMemoSendsOrGoesBack() throws Exception {
        connect(0);
        Party bob = party("bob", "localhost");
        bob.send("<presence/>");
        Form chat = chat("Bob");
        // A blank send fills the input with canned text ending in '~' instead of sending anything.
        Phone.command("[Send]");
        String canned = ((TextField) chat.get(1)).getString();
        assertTrue(canned.endsWith("~"));
        // Sending that canned text adds nothing to the chat, which keeps its two items.
        Phone.command("[Send]");
        assertEquals(2, chat.size());
        // Memo opens a text box whose Send returns to the chat and delivers the note.
        Phone.command("Memo");
        Phone.waitForScreen("Your Thesis:");
        ((TextBox) Phone.current()).setString("a long note");
        Phone.command("[Send]");
        Phone.waitForScreen("Chat with Bob");
        bob.await("a long note");
        Phone.command("Memo");
        Phone.waitForScreen("Your Thesis:");
        ((TextBox) Phone.current()).setString("unsent");
        // Back returns without sending, leaving the three items that followed the memo's delivery.
        Phone.command("Back");
        Phone.waitForScreen("Chat with Bob");
        assertEquals(3, chat.size());
    }

    @Test
    public void reInviteSendsSubscribeThenOffersSend() throws Exception {
        connect(0);
        Party carol = party("carol", "localhost");
        carol.send("<presence/>");
        chat("Carol");
        // Before re-inviting, the chat offers no Send command.
        assertNull(Phone.find("[Send]"));
        Phone.command("[Re-Invite]");
        // Re-Invite sends a subscribe presence to the contact, after which Send is offered.
        carol.await("type='subscribe'");
        assertNotNull(Phone.find("[Send]"));
        Phone.command("Home");
        Phone.waitForScreen("Group");
    }
}
