/*
 * Logs a profile in over an XMPP socket and keeps the contact list that the home screen shows.
 * connect() must run first: it opens the stream, authenticates, binds a resource and asks for the
 * roster. listen() then blocks reading stanzas and queues each one to the event thread, where
 * handle() updates the buddies and refresh() rebuilds the home list in the order that isAfter
 * gives. send() is called from both threads. The static members vector is emptied by each new
 * Roster.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XMPP connection of a session and its contact list, shown on the home screen.
 */
public final class Roster implements CommandListener {
    /** Bare JIDs of the roster's contacts: the group that the user@gmail.com chat relays to. */
    public static Vector members = new Vector();
    public boolean noSave;
    public Profile profile;
    private ChatContext context;
    private OutputStream out;
    private KXmlParser parser = new KXmlParser();
    private InputStreamReader reader;
    /**
     * Buddies in arrival order; shown holds the same buddies sorted for display.
     */
    private Vector buddies = new Vector();
    /** The buddies in the order of the home screen. */
    private Vector shown = new Vector();

    public Roster(ChatContext context, Profile profile) {
        this.context = context;
        this.profile = profile;
        // members is static, so a new session clears the previous session's contacts here.
        members.removeAllElements();
        context.homeForm.setCommandListener(this);
    }

    /**
     * Connects to the server of the profile's address, logs in and asks for the roster.
     */
    public final void connect() throws IOException, XmlPullParserException {
        // With no '@', at is -1 and the domain is the whole JID; the substring below then throws,
        // and the caller shows that failure as an alert.
        int at = profile.jid.indexOf('@');
        String domain = profile.jid.substring(at + 1);
        StreamConnection connection = (StreamConnection) Connector.open("socket://" + domain + ":5222");
        out = connection.openOutputStream();
        reader = new InputStreamReader(connection.openInputStream(), "UTF-8");
        open(domain);
        // SASL PLAIN: an empty authorization identity, the local part and the password, separated
        // by NUL characters and Base64-encoded below.
        String plain = "\0" + profile.jid.substring(0, at) + "\0" + profile.password;
        send("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">" + base64(plain.getBytes("UTF-8")) + "</auth>");
        // Any reply other than a success element ends the login with "Login refused".
        if (!next().getName().equals("success")) {
            throw new IOException("Login refused");
        }
        // The stream restarts after authentication, so a new header is sent and new features are
        // read before binding.
        open(domain);
        send("<iq type=\"set\" id=\"bind\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>Skittle</resource></bind></iq>");
        // The bind result carries the full JID that the server assigned, and it becomes the
        // session's own address.
        context.ownAddress = text(next().getElement(null, "bind"), "jid");
        send("<iq type=\"set\" id=\"session\"><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></iq>");
        // Asks for the roster and sends initial presence in one write; listen() reads the replies,
        // not this method.
        send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq><presence/>");
    }

    /**
     * Reads the stanzas from the server until the stream ends, and hands each to the event thread.
     */
    public final void listen() throws IOException, XmlPullParserException {
        // Ends only by an exception: next() throws when the stream closes or the data is
        // malformed.
        while (true) {
            // Final so the Runnable can capture it; each queued handle() runs on the event thread,
            // which is where the home list is changed.
            final Element stanza = next();
            context.display.callSerially(new Runnable() {
                public void run() {
                    handle(stanza);
                }
            });
        }
    }

    /**
     * Applies one stanza: a roster result or push, a presence or a message.
     */
    private void handle(Element stanza) {
        // A missing from becomes empty, so bare is empty and find() returns null unless some buddy
        // has an empty address.
        String from = stanza.getAttributeValue(null, "from") == null ? "" : stanza.getAttributeValue(null, "from");
        int slash = from.indexOf('/');
        String bare = slash < 0 ? from : from.substring(0, slash);
        Buddy buddy = find(bare);
        String type = stanza.getAttributeValue(null, "type");
        String body = text(stanza, "body");
        // Roster results and roster pushes are both iq stanzas holding a query, and each element
        // child of the query is one item.
        if (stanza.getName().equals("iq") && stanza.indexOf(null, "query", 0) >= 0) {
            Element query = stanza.getElement(null, "query");
            for (int i = 0; i < query.getChildCount(); i++) {
                if (query.getType(i) == Node.ELEMENT) {
                    item(query.getElement(i));
                }
            }
            // A push of type set is acknowledged with a result that carries the same id.
            if ("set".equals(type)) {
                send("<iq type=\"result\" id=\"" + stanza.getAttributeValue(null, "id") + "\"/>");
            }
        } else if (stanza.getName().equals("presence") && buddy != null && (type == null || type.equals("unavailable"))) {
            String show = text(stanza, "show");
            // unavailable gives 0; otherwise show away gives 2, xa gives 3, dnd gives 4, and no
            // show or any other value gives 1.
            int presence = type != null ? 0 : "away".equals(show) ? 2 : "xa".equals(show) ? 3 : "dnd".equals(show) ? 4 : 1;
            String status = text(stanza, "status");
            // The resource is the part after the slash, or empty when from has none.
            buddy.setPresence(presence, status == null ? "" : status, slash < 0 ? "" : from.substring(slash + 1));
        } else if (stanza.getName().equals("message") && !"error".equals(type) && body != null) {
            (buddy == null ? add(bare) : buddy).addMessage(body);
        }
        // Runs after every stanza, even one that changed nothing, so the home list is rebuilt each
        // time.
        refresh();
    }

    /**
     * Writes one stanza to the server.
     */
    public final synchronized void send(String stanza) {
        // synchronized, so writes from the connecting thread and from handle() on the event thread
        // don't interleave. An IOException is printed and not passed to the caller.
        try {
            out.write(stanza.getBytes("UTF-8"));
            out.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the contact's chat.
     */
    public final void commandAction(Command c, Displayable d) {
        // The selected index points into shown, which refresh() filled in the same order as the
        // list entries.
        if (context.homeForm.getSelectedIndex() >= 0) {
            ((Buddy) shown.elementAt(context.homeForm.getSelectedIndex())).markRead();
            refresh();
        }
    }

    /**
     * Applies one roster item: its name and whether the contact has accepted.
     */
    private void item(Element item) {
        String jid = item.getAttributeValue(null, "jid");
        String subscription = item.getAttributeValue(null, "subscription");
        Buddy buddy = find(jid);
        // A remove drops both the buddy and its address; for an unknown JID the buddy is null and
        // both removals change nothing.
        if ("remove".equals(subscription)) {
            buddies.removeElement(buddy);
            members.removeElement(jid);
            return;
        }
        // Only roster items add to members; a buddy created for a message from an unknown sender
        // is not added.
        if (buddy == null) {
            buddy = add(jid);
            members.addElement(jid);
        }
        String name = item.getAttributeValue(null, "name");
        if (name != null && name.length() > 0) {
            buddy.setNickname(name);
        }
        // A pending outgoing request gives 5, subscription none or from gives 7, and anything else
        // gives 0, which overwrites any earlier presence.
        if ("subscribe".equals(item.getAttributeValue(null, "ask"))) {
            buddy.setPresence(5, "", "");
        } else if ("none".equals(subscription) || "from".equals(subscription)) {
            buddy.setPresence(7, "", "");
        } else {
            buddy.setPresence(0, "", "");
        }
    }

    private Buddy find(String address) {
        for (int i = 0; i < buddies.size(); i++) {
            if (((Buddy) buddies.elementAt(i)).address.equals(address)) {
                return (Buddy) buddies.elementAt(i);
            }
        }
        return null;
    }

    private Buddy add(String address) {
        Buddy buddy = new Buddy(context, context.display);
        buddy.address = address;
        buddies.addElement(buddy);
        return buddy;
    }

    /**
     * Rebuilds the home screen; a buddy that isAfter another is shown below it.
     */
    private void refresh() {
        Vector order = new Vector();
        for (int i = 0; i < buddies.size(); i++) {
            Buddy buddy = (Buddy) buddies.elementAt(i);
            int j = 0;
            // Insertion: each buddy goes before the first entry it is not after. If Y isAfter X, Y
            // lands after X; if neither is after the other, the later buddy goes first, so ties
            // end up in reverse arrival order.
            while (j < order.size() && buddy.isAfter((Buddy) order.elementAt(j), profile)) {
                j++;
            }
            order.insertElementAt(buddy, j);
        }
        shown = order;
        // The list is emptied and refilled in full from order, so list index i matches shown index
        // i.
        context.homeForm.deleteAll();
        for (int i = 0; i < order.size(); i++) {
            context.homeForm.append(((Buddy) order.elementAt(i)).getLabel(), ((Buddy) order.elementAt(i)).getStatusIcon());
        }
    }

    /**
     * Opens the stream and reads the server's features.
     */
    private void open(String domain) throws IOException, XmlPullParserException {
        // Each call sends a new header and resets the parser onto the same reader, because a
        // restarted stream is a new XML document.
        send("<?xml version=\"1.0\"?><stream:stream to=\"" + domain + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
        parser.setInput(reader);
        // Consumes the server's stream start tag, after which next() reads the features element
        // whole.
        parser.nextTag();
        next();
    }

    /**
     * Reads the next stanza.
     */
    private Element next() throws IOException, XmlPullParserException {
        // nextTag skips whitespace; an end tag here, such as the stream's close, means there are
        // no more stanzas.
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            throw new IOException("Stream closed");
        }
        return read();
    }

    /**
     * Builds a tree from the current start tag, recursing for child elements, until the matching
     * end tag; attributes are stored without a namespace, so lookups pass null.
     */
    private Element read() throws IOException, XmlPullParserException {
        Element element = new Element();
        element.setName(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttribute(null, parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                element.addChild(Node.ELEMENT, read());
            } else {
                element.addChild(Node.TEXT, parser.getText());
            }
        }
        return element;
    }

    /**
     * The text of the named child, or null.
     */
    private static String text(Element parent, String name) {
        int i = parent.indexOf(null, name, 0);
        if (i < 0) {
            return null;
        }
        Element child = parent.getElement(i);
        // An empty child gives "" rather than null, so callers can tell a present element from an
        // absent one.
        return child.getChildCount() == 0 ? "" : child.getText(0);
    }

    private static String base64(byte[] data) {
        String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            // Packs up to three bytes into 24 bits, with missing bytes counting as zero.
            int n = (data[i] & 0xff) << 16 | (i + 1 < data.length ? (data[i + 1] & 0xff) << 8 : 0) | (i + 2 < data.length ? data[i + 2] & 0xff : 0);
            for (int j = 0; j < 4; j++) {
                // The test j <= remaining bytes emits one digit for each 6 bits actually covered:
                // 2 bytes left give three digits and '=', and 1 byte gives two digits and "==";
                // for example, "Ma" encodes to "TWE=".
                encoded.append(j <= data.length - i ? digits.charAt(n >> (18 - 6 * j) & 63) : '=');
            }
        }
        return encoded.toString();
    }
}
