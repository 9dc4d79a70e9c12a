/*
 * Drives the MIDlet in tests. start() launches it in a headless emulator, waitFor() polls
 * conditions, and the other helpers read the current screen and act on it. Commands are fired by
 * fetching the screen's listener through reflection and calling it on the emulator's event thread,
 * so they run where the app's own callbacks run. Each helper casts the current screen to the type
 * it expects.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Runs the MIDlet in MicroEmulator's headless runner (its record store in memory, new at each start)
 * and drives it through its own command listeners on the emulator's event thread.
 */
final class Phone {
    static void start() throws Exception {
        // Cleared so the wait below passes only once the new start has set it again.
        Skittle.instance = null;
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Skittle"});
        waitFor("the MIDlet to start", () -> Skittle.instance != null && current() != null);
    }

    static Displayable current() {
        return Display.getDisplay(Skittle.instance).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times 50 ms apart, about ten seconds, then checks once more and fails
        // the test with the description.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    static void waitForScreen(String title) throws InterruptedException {
        waitFor("screen " + title, () -> current() != null && title.equals(current().getTitle()));
    }

    /** The command with this label on the current screen, or null. */
    static Command find(String label) throws Exception {
        // getCommands is reached through reflection on Displayable's declared methods.
        Vector commands = (Vector) call(current(), "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return (Command) commands.elementAt(i);
            }
        }
        return null;
    }

    /** Fires the command with this label on the current screen, as a key press would. */
    static void command(String label) throws Exception {
        Command command = find(label);
        assertNotNull("command " + label, command);
        fire(current(), command);
    }

    /** Selects an entry of the current list. */
    static void select(int index) throws Exception {
        List list = (List) current();
        // Selecting alone fires nothing, so the selection is delivered to the listener as
        // SELECT_COMMAND, as on an IMPLICIT list.
        list.setSelectedIndex(index, true);
        fire(list, List.SELECT_COMMAND);
    }

    static void select(String entry) throws Exception {
        // An entry that is not listed gives index -1.
        select(entries((List) current()).indexOf(entry));
    }

    static java.util.List<String> entries(List list) {
        java.util.List<String> entries = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    static void type(int field, String text) {
        ((TextField) ((Form) current()).get(field)).setString(text);
    }

    /** Creates a profile from the profile list and returns to it. */
    static void createProfile(String name, String email, String password, int sortOrder) throws Exception {
        // Entry 0 of the profile list is the create entry; fields 0 to 2 take name, email and
        // password, and item 7 takes the sort order choice.
        select(0);
        waitForScreen("Configure Your Profile");
        type(0, name);
        type(1, email);
        type(2, password);
        ((javax.microedition.lcdui.ChoiceGroup) ((Form) current()).get(7)).setSelectedIndex(sortOrder, true);
        command("Save");
        waitForScreen("Profile List");
    }

    /** The text of a chat banner. */
    static String text(Item item) {
        StringBuilder text = new StringBuilder();
        // Reads the banner's package-private parts directly, joining the text parts and skipping
        // images.
        Vector parts = ((Banner) item).parts;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.elementAt(i) instanceof Object[]) {
                text.append(((Object[]) parts.elementAt(i))[0]);
            }
        }
        return text.toString();
    }

    private static void fire(Displayable screen, Command command) throws Exception {
        CommandListener listener = (CommandListener) call(screen, "getCommandListener");
        Throwable[] failure = {null};
        CountDownLatch done = new CountDownLatch(1);
        // Runs the listener on the event thread and waits up to ten seconds; any throwable is
        // carried back and rethrown here, so the test fails with it.
        Display.getDisplay(Skittle.instance).callSerially(() -> {
            try {
                listener.commandAction(command, screen);
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    private static Object call(Displayable screen, String name) throws Exception {
        Method method = Displayable.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(screen);
    }
}
