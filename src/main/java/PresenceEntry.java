/**
 * The presence of one resource of a contact.
 */
public final class PresenceEntry {
    private String resource;
    public String text;
    public int presence;

    public PresenceEntry(String resource, String text, int presence) {
        this.resource = resource;
        this.text = text;
        this.presence = presence;
    }

    public String toString() {
        return resource;
    }
}
