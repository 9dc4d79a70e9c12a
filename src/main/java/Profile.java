/*
 * Holds one account's settings and converts them to and from a byte array with data streams.
 * serialize() and deserialize() handle the same fields in the same order: seven strings with
 * writeUTF, then eight ints. A change to one method must be made to the other, or records already
 * stored are read back with their fields shifted. recordId is not part of the bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An account profile, stored as one record.
 */
public final class Profile {
    public String name = "";
    public String email = "";
    public String password = "";
    public String jid = "";
    public String awayMessage = "";
    public String welcome = "";
    public String autoReply = "";
    public int showRoster;
    public int acceptInvites;
    public int sortOrder;
    public int showOffline;
    public int groupRemote;
    public int autoResubscribe;
    public int volume;
    /** A new profile is the default one once saved. */
    public int isDefault = 1;
    /** Id of the profile's record; 0 until stored. */
    public int recordId;

    /**
     * Computes the bare JID from the email address.
     */
    public final String computeJid() {
        // Trims and lowercases before cutting at the first slash, so a mixed-case address with a
        // slash suffix comes back lowercase and without the suffix; with no slash the whole
        // trimmed address is returned.
        String address = email.trim().toLowerCase();
        int slash = address.indexOf('/');
        return slash < 0 ? address : address.substring(0, slash);
    }

    public final String getWelcome() {
        return welcome;
    }

    public final String getAutoReply() {
        return autoReply;
    }

    public final void setVolume(int volume) {
        this.volume = volume;
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF throws UTFDataFormatException for any string whose encoding exceeds 65535
        // bytes.
        out.writeUTF(name);
        out.writeUTF(email);
        out.writeUTF(password);
        out.writeUTF(jid);
        out.writeUTF(awayMessage);
        out.writeUTF(welcome);
        out.writeUTF(autoReply);
        out.writeInt(showRoster);
        out.writeInt(acceptInvites);
        out.writeInt(sortOrder);
        out.writeInt(showOffline);
        out.writeInt(groupRemote);
        out.writeInt(autoResubscribe);
        out.writeInt(volume);
        out.writeInt(isDefault);
        return bytes.toByteArray();
    }

    public final void deserialize(byte[] data) throws IOException {
        // Overwrites every stored field but leaves recordId as it was; data that ends early throws
        // EOFException, and the fields read before that point are already replaced.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        name = in.readUTF();
        email = in.readUTF();
        password = in.readUTF();
        jid = in.readUTF();
        awayMessage = in.readUTF();
        welcome = in.readUTF();
        autoReply = in.readUTF();
        showRoster = in.readInt();
        acceptInvites = in.readInt();
        sortOrder = in.readInt();
        showOffline = in.readInt();
        groupRemote = in.readInt();
        autoResubscribe = in.readInt();
        volume = in.readInt();
        isDefault = in.readInt();
    }
}
