/*
 * Builds the chat screen for one contact: a form with a message field, plus a separate text box
 * for longer text opened by Memo. Every command from both screens comes to commandAction, which
 * branches on which command field it equals. Sending builds message stanzas by string
 * concatenation, hands them to session.roster.send and logs a local copy through
 * contact.addMessage. The stanza depends on the contact's address: one fixed address gets the
 * plain text, one fixed group address fans out to every entry in Roster.members, and any other
 * contact gets a wrapped private message. showChatForm must run before the user can send, because
 * it creates the Send or Re-Invite command.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatScreen implements CommandListener {
	private ChatContext session;
	private Buddy contact;

	public Form form;
	private Display display;
	private TextField messageField;
	private TextBox thesisBox;
	private Banner banner;
	
	/**
	 * Null until showChatForm first runs, then replaced by a new instance on each show and after
	 * Re-Invite, so commandAction always compares against the current instance.
	 */
	public Command sendCommand;
	public Command thesisSendCommand;
	public Command reInviteCommand;
	public Command memoCommand;
	public Command backCommand;
	public Command homeCommand;
	
	/**
	 * Used only to pick the index of a canned placeholder text.
	 */
	public Random random = new Random();
	
	public ChatScreen(Display display, ChatContext session, Buddy contact) {
		this.session = session;
		this.contact = contact;
		this.display = display;

		form = new Form(contact.getDisplayName());
		
		// Create header
		banner = new Banner(display);
		// Matches the header to the home form's width, so session.homeForm must already exist when
		// this screen is built.
		banner.width = session.homeForm.getWidth();
		banner.addImage(Buddy.iconForStatus(0));
		banner.build();
		form.append(banner);
		
		
		// Create text field for new messages
		messageField = new TextField("Private Message:", "", 2000, TextField.ANY);
		form.append(messageField);

		// Add commands
		
		homeCommand = new Command("Home", Command.OK, 2);
		memoCommand = new Command("Memo", Command.OK, 3);
		
		form.addCommand(homeCommand);
		form.addCommand(memoCommand);
		form.setCommandListener(this);
		
		
		
		// To create a screen for the quoted thesis
	    thesisBox = new TextBox("Your Thesis:", "", 2000, TextField.ANY);
        // Has the same label as the form's Send command but is a separate object, so commandAction
        // sends the text box contents rather than the message field.
        thesisSendCommand = new Command("[Send]", Command.EXIT, 0);
        backCommand = new Command("Back", Command.OK, 0);
        thesisBox.addCommand(thesisSendCommand);
        thesisBox.addCommand(backCommand);
        
        thesisBox.setCommandListener(this);
        
		
	}
	
	public final void showChatForm() {
		// Removing both first keeps exactly one of Send or Re-Invite on the form across repeated
		// shows. Neither exists before the first show, and the host refuses a null command.
		if (sendCommand != null) form.removeCommand(sendCommand);
		if (reInviteCommand != null) form.removeCommand(reInviteCommand);

		// A presence value of 7 offers Re-Invite in place of Send; any other value offers Send.
		if (contact.presence == 7) {
			reInviteCommand = new Command("[Re-Invite]", Command.EXIT, 0);
			form.addCommand(reInviteCommand);
			
		}
		else {
			sendCommand = new Command("[Send]", Command.EXIT, 0);
			form.addCommand(sendCommand);
			
		}
		
		
		//change send label
		if(contact.address.toLowerCase().equals("user@gmail.com"))
		     messageField.setLabel("Group Message:");
			
		 
		
       
		display.setCurrent(form);
	}

	// Escapes characters that would break the XML stanza
	private static String escapeXml(String text) {
		StringBuffer escaped = new StringBuffer();
		// For example, "a<b & c" becomes "a&lt;b &amp; c". Quote characters pass through
		// unchanged.
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '&') {
				escaped.append("&amp;");
			} else if (ch == '<') {
				escaped.append("&lt;");
			} else if (ch == '>') {
				escaped.append("&gt;");
			} else {
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	public final void commandAction(Command command, Displayable displayable) {
		// A trailing '~' marks canned placeholder text. Pressing Send on a blank field or on text
		// like "hi~" swaps in a new placeholder instead of sending anything.
		if (command.equals(sendCommand) && !messageField.getString().trim().equals("") && messageField.getString().endsWith("~") == false) {
			if (contact.address.toLowerCase().equals("info@messenger.example")) {
				// When roster.noSave is set, an extra element goes before the body in every stanza
				// this class builds.
				session.roster.send("<message to=\"" + contact.address + "\" from=\"" + session.ownAddress + "\" type=\"chat\" id=\"" + contact.sequence + "\">" + (session.roster.noSave ? "<nos:x value=\"disabled\" xmlns:nos=\"google:nosave\"/>" : "") + "<body>" + escapeXml(messageField.getString()) + "</body></message>");
				contact.addMessage(messageField.getString());
			}
			
			else if (contact.address.toLowerCase().equals("user@gmail.com")) {
				int i;
				// Sends one stanza per member, all with the same id. With 3 members the log then
				// reads "... relayed to all 3 group members".
				for (i=0; i<Roster.members.size() ;i++){
				
				session.roster.send("<message to=\"" + Roster.members.elementAt(i).toString() + "\" from=\"" + session.ownAddress + "\" type=\"chat\" id=\"" + contact.sequence + "\">" + (session.roster.noSave ? "<nos:x value=\"disabled\" xmlns:nos=\"google:nosave\"/>" : "") + "<body>" + "Group Admin : " + escapeXml(messageField.getString()) + "</body></message>");
				
				}
				
				contact.addMessage("'" + messageField.getString() + "' was successfully relayed to all " + Roster.members.size() + " group members");
				

				
			}
			
			else {
				// The recipient sees the text between a header line and a footer line. The local
				// log keeps only a "Private Message: " prefix.
				session.roster.send("<message to=\"" + contact.address + "\" from=\"" + session.ownAddress + "\" type=\"chat\" id=\"" + contact.sequence + "\">" + (session.roster.noSave ? "<nos:x value=\"disabled\" xmlns:nos=\"google:nosave\"/>" : "") + "<body>" + "Group Leader's Private Message to you:\n" + escapeXml(messageField.getString()) + "\nNB: if you reply to this message the group will receive the reply." + "</body></message>");
				contact.addMessage("Private Message: " + messageField.getString());
			}
			// The field is cleared only after a real send. The placeholder branch keeps its text
			// so the user can edit it.
			messageField.setString("");
		} 
		else if (command.equals(sendCommand) && (messageField.getString().trim().equals("") || messageField.getString().endsWith("~"))) {
			// Fill the field with a random canned text, marked by a trailing '~'
			messageField.setString(Buddy.placeholderTexts[Math.abs(random.nextInt()) % Buddy.placeholderTexts.length]+ "~");
	    }
		else if (command.equals(thesisSendCommand) && !thesisBox.getString().trim().equals("")) {
			if (contact.address.toLowerCase().equals("info@messenger.example")) {
				session.roster.send("<message to=\"" + contact.address + "\" from=\"" + session.ownAddress + "\" type=\"chat\" id=\"" + contact.sequence + "\">" + (session.roster.noSave ? "<nos:x value=\"disabled\" xmlns:nos=\"google:nosave\"/>" : "") + "<body>" + escapeXml(thesisBox.getString()) + "</body></message>");
				contact.addMessage(thesisBox.getString());
			}
			
			else if (contact.address.toLowerCase().equals("user@gmail.com")) {
				int i;
				for (i=0; i<Roster.members.size() ;i++){
				
				session.roster.send("<message to=\"" + Roster.members.elementAt(i).toString() + "\" from=\"" + session.ownAddress + "\" type=\"chat\" id=\"" + contact.sequence + "\">" + (session.roster.noSave ? "<nos:x value=\"disabled\" xmlns:nos=\"google:nosave\"/>" : "") + "<body>" + "Group Admin : " + escapeXml(thesisBox.getString()) + "</body></message>");
				
				}
				
				contact.addMessage("'" + thesisBox.getString() + "' was successfully relayed to all " + Roster.members.size() + " group members");
				
			}
			else {
				session.roster.send("<message to=\"" + contact.address + "\" from=\"" + session.ownAddress + "\" type=\"chat\" id=\"" + contact.sequence + "\">" + (session.roster.noSave ? "<nos:x value=\"disabled\" xmlns:nos=\"google:nosave\"/>" : "") + "<body>" + "Group Leader's Private Message to you:\n" + escapeXml(thesisBox.getString()) + "\nNB: if you reply to this message the group will receive the reply." + "</body></message>");
				contact.addMessage("Private Message: " + thesisBox.getString());
			}
			
			thesisBox.setString("");
            // After a send, control returns to the chat form.
            display.setCurrent(form);
		} 
		else if (command.equals(reInviteCommand)) {
			// Sends a subscription request to the contact, then swaps Re-Invite for a fresh Send
			// command on the form without showing it again.
			session.roster.send("<presence to=\"" + contact.address + "\" type=\"subscribe\"/>");
			form.removeCommand(reInviteCommand);
			sendCommand = new Command("[Send]", Command.EXIT, 0);
			form.addCommand(sendCommand);
		}
		
		else if (command.equals(homeCommand)) {
			display.setCurrent(session.homeForm);
		}
		else if (command.equals(memoCommand)) {
			display.setCurrent(thesisBox);
		}
		else if (command.equals(backCommand)) {
			display.setCurrent(form);
		}
		
		
	}
}
