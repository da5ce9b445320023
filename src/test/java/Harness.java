import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

// Starts the game as MicroEmulator starts it headless, in this JVM, and presses keys on it.
final class Harness
{
	static final int LEFT = -6;
	static final int RIGHT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int PAGE_DOWN = -4;
	static final int LEFT_ARROW = -3;
	static final int FIRE = -5;

	// Starts the MIDlet; settings put here are stored as if a previous run had saved them.
	static void start(String... settings) throws Exception
	{
		// Every permission is allowed except System.exit from MicroEmulator code, so the emulator
		// cannot end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission permission) { }
			public void checkExit(int status)
			{
				for (StackTraceElement caller : new Throwable().getStackTrace())
					if (caller.getClassName().startsWith("org.microemu"))
						throw new SecurityException("exit " + status);
			}
		});
		// "--usesystemclassloader" loads Game from this JVM's classpath, so the tests see the same
		// static App fields.
		Headless.main(new String[] {"--usesystemclassloader", "Game"});
		waitFor(() -> App.instance != null);
		for (int i = 0; i < settings.length; i += 2)
			App.putSetting(settings[i], settings[i + 1]);
		// The settings are saved and then cleared from memory, so the game reads them from the
		// store as after a previous run.
		if (settings.length > 0)
		{
			App.savePreferences();
			App.settings.removeAllElements();
		}
		// frameCount > 1 means the game loop has run at least two frames.
		waitFor(() -> App.screenManager != null && App.frameCount > 1);
	}

	static CharacterSelect cover()
	{
		return (CharacterSelect)App.currentScreen;
	}

	// Moves the cover's selector down (8) to this entry.
	static void coverEntry(int entry) throws Exception
	{
		waitFor(() -> App.currentScreen instanceof CharacterSelect);
		// Six presses reach any of the six cover entries.
		for (int i = 0; i < 6 && cover().selectedIndex != entry; i++)
			press('8');
		if (cover().selectedIndex != entry)
			throw new AssertionError("the cover's selector never reached entry " + entry);
	}

	// Cover entry 0, the settings info, OK and the zone: connects and logs on.
	static void logIn() throws Exception
	{
		coverEntry(0);
		press('5', LEFT, '1');
	}

	// On the gender choice (0 female, 1 male), a new character; ends on the character list.
	static void createCharacter(int gender, String name) throws Exception
	{
		waitFor(() -> cover().state == 60);
		if (gender == 1)
			press('8');
		press('5');
		waitFor(() -> App.currentDisplayable instanceof Form);
		field(0).setString(name);
		command("确定");
		waitFor(() -> cover().state == 80);
	}

	// The stand-in server, then a start with a stored account that creates a character and enters.
	static void enterGame(String user) throws Exception
	{
		server.StandInServer.start(8000, 80, new java.io.File("target/photos"));
		// ua_finish is stored as the network test leaves it after a good answer.
		start("ua_finish", "1", "usr", user, "pwd", "pw");
		logIn();
		createCharacter(0, user + "的角色");
		press('5', '5');
		waitFor(() -> App.screenManager.entered && top() instanceof TextMenu);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	// Waits until the game takes keys, presses one and lets two frames handle it.
	static void press(int... keys) throws InterruptedException
	{
		for (int key : keys)
		{
			// A key is pressed only once loading has ended, input is unlocked and the previous key
			// was used (pendingKey is back to -1000).
			waitFor(() -> App.loadingProgress < 0 && !App.inputLocked && App.pendingKey == -1000);
			App.instance.keyPressed(key);
			App.instance.keyReleased(key);
			waitFor(() -> App.pendingKey == -1000);
			frames(3);
		}
	}

	static void frames(int count) throws InterruptedException
	{
		int end = App.frameCount + count;
		// The wait also ends when the game stops, so it does not run out the timeout after an
		// exit.
		waitFor(() -> App.frameCount >= end || !App.running);
	}

	// Fires the command with this label on the form now shown.
	static void command(String label) throws Exception
	{
		javax.microedition.lcdui.Displayable form = App.currentDisplayable;
		// Looked up with getDeclaredMethod and made accessible, so a non-public method works too.
		Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (java.util.Vector)commands.invoke(form))
			if (((Command)command).getLabel().equals(label))
				((CommandListener)listener()).commandAction((Command)command, form);
	}

	// The command listener of the form now shown.
	static Object listener() throws Exception
	{
		Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		return listener.invoke(App.currentDisplayable);
	}

	static TextField field(int index)
	{
		return (TextField)((Form)App.currentDisplayable).get(index);
	}

	// Waits for a menu or prompt whose first line is title.
	static TextMenu menu(String title) throws InterruptedException
	{
		// The whole first line must match, because "\n" follows the title, so a title that merely
		// starts with the given text does not count.
		waitFor(() -> top() instanceof TextMenu && text((TextMenu)top()).startsWith(title + "\n"));
		return (TextMenu)top();
	}

	static Object top()
	{
		return App.screenManager.screens.isEmpty() ? null : App.screenManager.screens.lastElement();
	}

	// The text of a menu's lines, header and items, one line each.
	static String text(TextMenu menu)
	{
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < menu.items.size(); i++)
			all.append(((ChatLine)menu.items.elementAt(i)).text).append('\n');
		return all.toString();
	}
}
