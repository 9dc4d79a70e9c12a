/*
 * Logs a test account in to the XMPP server on local port 5222 over a raw socket and records
 * everything it receives. A daemon thread appends incoming text to received, and await() polls
 * that buffer from the test thread for a fragment beyond the last one matched. The constructor
 * performs the login in order: stream header, SASL PLAIN, stream restart, then resource bind.
 */
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The other party of a chat: an account of the server stand-in, logged in over a few lines of XMPP.
 */
final class Party {
    private final Socket socket;
    private final OutputStream out;
    /**
     * StringBuffer's synchronized methods let the reader thread append while the test thread
     * searches.
     */
    private final StringBuffer received = new StringBuffer();
    private int seen;

    Party(String user, String domain) throws Exception {
        socket = new Socket("localhost", 5222);
        out = socket.getOutputStream();
        Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            char[] buffer = new char[4096];
            try {
                for (int n; (n = in.read(buffer)) > 0;) {
                    received.append(buffer, 0, n);
                }
            } catch (Exception ex) {
                // closed
            }
        });
        // Daemon, so a blocked read never keeps the JVM running; closing the socket ends the read
        // through the ignored exception.
        reader.setDaemon(true);
        reader.start();
        String header = "<stream:stream to='" + domain + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        send(header);
        await("</stream:features>");
        // The user name serves as both the login and the password.
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(("\0" + user + "\0" + user).getBytes(StandardCharsets.UTF_8)) + "</auth>");
        await("<success");
        send(header);
        await("</stream:features>");
        send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>test</resource></bind></iq>");
        await("</bind>");
    }

    void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits for a fragment that arrives after the last one awaited. */
    void await(String fragment) throws InterruptedException {
        Phone.waitFor(fragment, () -> received.indexOf(fragment, seen) >= 0);
        // Moves seen past the match, so awaiting the same fragment twice needs two separate
        // arrivals.
        seen = received.indexOf(fragment, seen) + fragment.length();
    }

    void close() throws Exception {
        socket.close();
    }
}
