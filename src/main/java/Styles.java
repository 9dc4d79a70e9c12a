/**
 * Colours of the chat banners.
 */
public final class Styles {
    public int timestampColor = 0x808080;
    public int messageColor = 0x000000;
    public int placeholderColor = 0xA0A0A0;
    public int statusColor = 0x0000C0;
}
