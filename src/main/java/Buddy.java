/*
 * Holds one chat contact: its name, bare address, per-resource presence entries, unread flag and a
 * capped message history, and keeps a lazily created ChatScreen in step with that state. Incoming
 * text goes through addMessage, which inserts a timestamped Banner into the chat form. Presence
 * reports go through setPresence, which folds the per-resource entries into one presence code and
 * status text and refreshes the status banner through updateView. isAfter orders two contacts
 * using unread state, presence and the profile's sort order. Presence icons are static, loaded
 * once when the class initialises, and shared by every instance and by ProfileList.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Display class for a contact.
 */
public final class Buddy {
    public static String[] placeholderTexts = {"snd blank msg", "."};
    public static String[] promoTexts = {
        "Use Skittle to group message contacts 4 free ;) visit http://download.example",
        "Switchover to Skittle, a combined Mobile Instant Messanger and email client, visit http://download.example",
        "Download Skittle, a mobile chat program and email client, visit http://download.example",
        "Download Skittle, a mobile chat program powered by Google, visit http://download.example",
        "Why not create your own chatroom e.g. classgroup@chat.example and invite friends to group chat, visit http://download.example",
        "This service is run using Skittle through a mobile phone (c), you too can create your own group e.g. classgroup@chat.example and invite your friends to group chat, visit http://download.example",
        "Find out what is 'Skittle Groups', add contact 'groupdemo@chat.example [contacts, add contact, google talk], Visit http://download.example",
        "You too can create your own service exactly like this one and reach the world, visit http://download.example",
        "Use Skittle, chat and email all in 1 from your mobile!, visit http://download.example",
        "(G)FREE channels on DSTV, Botswana TV, ITV & IslamTV, visit http://download.example for the settings(G)",
        "Fiddle with Skittle, 79 simleys, emails, colour text, resending & quotes all from your mobile, http://download.example",
        "Try Skittle chat for your mobile, NEVER down for maintenance/upgrades, visit http://download.example",
        "(G)Get 30+ FREE english channels on DSTV, visit http://download.example for the settings(G)"
    };
    /** Contact nick name **/

    private String nickname = "";
    /**
     * Aggregated status text set by setPresence; when it is empty, updateView shows a fixed
     * placeholder instead.
     */
    private String statusText = "";
    /** Bare JID **/
    public String address = "";
    /** Message history **/
    private Vector messages = new Vector();
    /** Timestamp history **/
    private Vector timestamps = new Vector();
    /**
     * Set by addMessage unless the chat form is on screen, and cleared by markRead; isAfter sorts
     * contacts with this flag first.
     */
    public boolean hasUnread = false;
    public String sequence = "0";
    /**
     * One PresenceEntry per lowercased resource whose presence is nonzero; setPresence moves an
     * updated entry to the front and appends new ones at the end.
     */
    private Vector presenceEntries = new Vector();
    /**
     * Created on first use by getConversationView; setNickname and setPresence test this field
     * directly so that they never create the view themselves.
     */
    private ChatScreen conversationView = null;
    private Display display;
    private ChatContext context;
    /**
     * Aggregate presence code; 0 is treated as offline throughout this class, and getStatusIcon
     * maps each code to an icon.
     */
    public int presence = 0;
    /**
     * Loaded once at class initialisation; loadImage yields null for a missing resource, so any of
     * these icons may be null.
     */
    public static Image offlineIcon = loadImage("/Emoticons/OfflinePresence.png");
    public static Image onlineIcon = loadImage("/Emoticons/OnlinePresence.png");
    public static Image idleIcon = loadImage("/Emoticons/IdlePresence.png");
    public static Image timeIcon = loadImage("/Emoticons/Time.png");
    public static Image dndIcon = loadImage("/Emoticons/DNDPresence.png");
    public static Image invitedIcon = loadImage("/Emoticons/InvitedContact.png");
    public static Image infoIcon = loadImage("/Menus/InformationEverybody.png");
    public static Image uninvitedIcon = loadImage("/Emoticons/UnInvitedContact.png");

    /**
     * Marks the conversation as read.
     */
    public final void markRead() {
        // updateView goes through getConversationView, which creates the view if needed, so the
        // field is non-null by the next line.
        hasUnread = false;
        updateView();
        conversationView.showChatForm();
    }

    /**
     * Adds a timestamped message to the conversation view. The buddy is marked unread
     * unless the conversation view is showing. Only the last 20 messages are kept.
     */
    public final void addMessage(String message) {
        messages.addElement(message);
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        // Minutes are zero-padded but hours are not: at 9:05 this gives "9" + ":" + "0" + "5" =
        // "9:05", and at 14:30 it gives "14:30".
        String timeStamp = ("" + hours).concat(":").concat((calendar.get(Calendar.MINUTE) < 10) ? "0" : "").concat("" + calendar.get(Calendar.MINUTE));
        Banner banner = new Banner(display);
        // getConversationView creates the chat form here if this is the first message.
        banner.width = getConversationView().form.getWidth();
        // The timestamp vector stays index-aligned with messages so that both can be trimmed
        // together below.
        timestamps.addElement("{" + timeStamp + "} : ");
        banner.addText("{" + timeStamp + "} : ", context.styles.timestampColor, false, false);
        banner.addText(message, context.styles.messageColor);
        banner.build();
        // Each message banner goes in at index 2, above the older ones, so the newest message
        // shows first; index 0 is the status banner that updateView replaces.
        getConversationView().form.insert(2, banner);
        hasUnread = true;
        // The buddy stays unread only if its chat form is not the current screen.
        if (display.getCurrent() == getConversationView().form) {
            hasUnread = false;
        }
        // When a 21st message arrives, the oldest entry is dropped from both vectors. Because
        // newer banners are always inserted at index 2, older ones drift to the end, so the form's
        // last item is deleted to keep 20.
        if (messages.size() > 20) {
            messages.removeElementAt(0);
            timestamps.removeElementAt(0);
            getConversationView().form.delete(getConversationView().form.size() - 1);
        }
    }

    public final String getLabel() {
        return getDisplayName();
    }
   
    /**
     * Loads an image resource.
     * @param path resource path of the image
     * @return image, or null if it cannot be read
     */
    public static Image loadImage(String path) {
        // A missing or unreadable resource leaves null, because the IOException is swallowed.
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException ex) {
        }
        return image;
    }

    /**
     * Constructs a new Buddy.
     */
    public Buddy(ChatContext ctx, Display display) {
        this.context = ctx;
        this.display = display;
    }

    /**
     * Retrieves the conversation view.  If one doesn't exist, one is created.
     * @return The conversation view to display the conversation with this buddy
     */
    private ChatScreen getConversationView() {
        // Lazy creation means a contact with no messages and no presence change never builds a
        // chat form.
        if (conversationView == null) {
            conversationView = new ChatScreen(display, context, this);
        }
        return conversationView;
    }
   
    /**
     * Computes the minimum of two integers.
     */
    private static int min(int a, int b) {
        if (a > b) {
            return b;
        } else {
            return a;
        }
    }

    /**
     * Determines if this buddy is ordered after the given buddy based on comparator settings.
     * @param buddy comparison buddy
     * @param profile used to check the sort order.
     */
    public final boolean isAfter(Buddy buddy, Profile profile) {
        // Contacts with unread messages come first: if only this one is unread, it is not after
        // the other.
        if (hasUnread && !buddy.hasUnread) {
            return false;
        }
        if (!hasUnread && buddy.hasUnread) {
            return true;
        }
        // Next, any nonzero presence sorts before offline (0).
        if (presence != 0 && buddy.presence == 0) {
            return false;
        }
        if (presence == 0 && buddy.presence != 0) {
            return true;
        }
        // Equal presence, or profile sortOrder 1 (the "Name" choice in ProfileEditor), falls back
        // to a case-insensitive comparison of display names.
        if (presence == buddy.presence || profile.sortOrder == 1) {
            int length = getDisplayName().length();
            int otherLength = buddy.getDisplayName().length();
            String name = getDisplayName().toLowerCase();
            String otherName = buddy.getDisplayName().toLowerCase();
       
            // The first differing lowercase character decides; for example, "Bob" against "amy"
            // returns true at index 0 because 'b' > 'a'.
            for (int i = 0; i < min(length, otherLength); i++) {
                if (name.charAt(i) > otherName.charAt(i)) {
                    return true;
                } else if (name.charAt(i) < otherName.charAt(i)) {
                    return false;
                }
            }
            if (length < otherLength) {
                return true;
            }
            // Identical names return false.
            return false;
        } else {
            if (buddy.presence == 0) {
                return false;
            }
            switch (presence) {
                case 0:
                    return true;
                // By this point both presences are nonzero and different, so online (1) sorts
                // before every other code.
                case 1:
                    return false;
            }
            // Otherwise the larger presence code comes after; for example, this at 4 and the other
            // at 3 returns true.
            if (presence > buddy.presence) {
                return true;
            }
            return false;
        }
    }

    /**
     * Gets the presence icon for this buddy.
     * @return the presence icon for this buddy.
     */
    public final Image getStatusIcon() {
        // Code 2 and any code outside 0 to 7 fall to the idle icon.
        switch (presence) {
            case 0:
                return offlineIcon;
            case 1:
                return onlineIcon;
            case 3:
                return timeIcon;
            case 4:
                return dndIcon;
            case 5:
                return invitedIcon;
            case 6:
                return infoIcon;
            case 7:
                return uninvitedIcon;
            default:
                return idleIcon;
        }
    }

    /**
     * Gets the presence icon for the given presence.
     * @return the presence icon for the given presence.
     */
    public static Image iconForStatus(int presence) {
        // Same mapping as getStatusIcon, for callers that only have a presence code.
        switch (presence) {
            case 0:
                return offlineIcon;
            case 1:
                return onlineIcon;
            case 3:
                return timeIcon;
            case 4:
                return dndIcon;
            case 5:
                return invitedIcon;
            case 6:
                return infoIcon;
            case 7:
                return uninvitedIcon;
            default:
                return idleIcon;
        }
    }

    /**
     * Gets the contact nickname or the user part of the address if no nick name exists.
     * @return the contact nickname or the user part of the address if no nick name exists.
     */
    public final String getDisplayName() {
        // A nickname gets its first character upper-cased, so "alice" becomes "Alice". Otherwise
        // the part of the address before "@" is used, so the address must contain "@" in that case
        // or substring throws.
        if (nickname != "") {
            return nickname.substring(0, 1).toUpperCase() + nickname.substring(1, nickname.length());
        } else {
            return address.substring(0, address.indexOf("@"));
        }
    }

    /**
     * Sets the buddy nickname
     * @param nick buddy nickname
     */
    public final void setNickname(String nick) {
        nickname = nick;
        // Only an existing view is retitled, so renaming never creates a chat form; updateView
        // later retitles it with the raw nickname.
        if (conversationView != null) {
            getConversationView().form.setTitle(nickname);
        }
    }

    /**
     * Sets the presence of the buddy
     * @param presence presence of buddy (Offline, Online, Idle, Away, etc...
     * @param statusText status text the buddy displays
     * @param resource resource name of the buddy
     */
    public final void setPresence(int presence, String statusText, String resource) {
        // Resources are matched case-insensitively by lowercasing before comparing with each
        // entry's toString().
        resource = resource.toLowerCase();
        int index = -1;
        PresenceEntry found = null;
        int j;
        for (j = 0; j < presenceEntries.size(); j++) {
            if (presenceEntries.elementAt(j).toString().equals(resource)) {
                index = j;
                found = (PresenceEntry) presenceEntries.elementAt(j);
            }
        }
        if (index == -1) {
            // An offline report for an unknown resource changes nothing and returns without
            // refreshing the view.
            if (presence == 0) {
                return;
            }
            presenceEntries.addElement(new PresenceEntry(resource, statusText, presence));
        } else {
            // An existing entry is updated in place and moved to the front of the vector.
            found.presence = presence;
            found.text = statusText;
            presenceEntries.removeElementAt(index);
            presenceEntries.insertElementAt(found, 0);
        }
        // Walking backwards keeps the indices valid while entries whose presence is 0 are removed.
        for (j = presenceEntries.size() - 1; j >= 0; j--) {
            PresenceEntry entry = (PresenceEntry) presenceEntries.elementAt(j);
            if (entry.presence == 0) {
                presenceEntries.removeElementAt(j);
            }
        }
        if (presenceEntries.size() == 0) {
            this.presence = 0;
            this.statusText = "";
        }
        int newPresence = 0;
        String text = "";
        // Each entry with a code from 0 to 7 overwrites the result, so the aggregate comes from
        // the last such entry in vector order. With entries [phone: 1, desktop: 4], the buddy
        // becomes 4 with the desktop text; with no entries left, it becomes 0 with empty text.
        for (j = 0; j < presenceEntries.size(); j++) {
            PresenceEntry entry = (PresenceEntry) presenceEntries.elementAt(j);
            if (entry.presence == 0) {
                newPresence = 0;
                text = entry.text;
            }
            if (entry.presence == 1) {
                newPresence = 1;
                text = entry.text;
            }
            if (entry.presence == 2) {
                newPresence = 2;
                text = entry.text;
            }
            if (entry.presence == 3) {
                newPresence = 3;
                text = entry.text;
            }
            if (entry.presence == 4) {
                newPresence = 4;
                text = entry.text;
            }
            if (entry.presence == 5) {
                newPresence = 5;
                text = entry.text;
            }
            if (entry.presence == 6) {
                newPresence = 6;
                text = entry.text;
            }
            if (entry.presence == 7) {
                newPresence = 7;
                text = entry.text;
            }
        }
        this.presence = newPresence;
        this.statusText = text;
        // The view is refreshed only if it already exists.
        if (conversationView != null) {
            updateView();
        }
    }
   
    /**
     * Rebuilds the status banner at the top of the conversation view.
     */
    private void updateView() {
        // The status banner spans the full screen width and shows the presence icon at both ends
        // of the text.
        Banner banner = new Banner(context.display);
        banner.width = context.screen.getWidth();
        banner.addImage(getStatusIcon());
        if (statusText.equals("")) {
            banner.addText(" <eff em ex I Tea> ", context.styles.placeholderColor, false, true);
        } else {
            // Percent signs become spaces before trimming, so "%away%" becomes " away ", trims to
            // "away", and is shown as " away ".
            banner.addText(" " + statusText.replace('%', ' ').trim() + " ", context.styles.statusColor, false, true);
        }
        banner.addImage(getStatusIcon());
        banner.build();
        // The title uses the raw nickname rather than getDisplayName, so an empty nickname gives
        // just "Chat with ".
        getConversationView().form.setTitle("Chat with " + nickname);
        // Item 0 is replaced by a delete followed by an insert, so the form must already hold at
        // least one item; Form.delete throws IndexOutOfBoundsException otherwise.
        getConversationView().form.delete(0);
        getConversationView().form.insert(0, banner);
    }
}
