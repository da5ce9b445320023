/*
 * Logs alice in, creates two characters, deletes the second, enters with the first and checks its
 * main menu, then reloads the stored preferences to show the account name was saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoginTest
{
	@Test
	public void createListDeleteAndEnter() throws Exception
	{
		server.StandInServer.start(8000, 80, new java.io.File("target/photos"));
		Harness.start("ua_finish", "1", "usr", "alice", "pwd", "pw1");
		Harness.logIn();
		Harness.createCharacter(0, "小红");
		CharacterSelect list = Harness.cover();
		// The label is StandInServer's one-based "[n]" followed by the stored "sprite:name" entry.
		assertEquals("[1]54:小红", list.slotLabels[0]);
		assertEquals(2, list.slotCount);
		Harness.press('8', '5');
		Harness.createCharacter(1, "小明");
		assertEquals("[2]53:小明", list.slotLabels[1]);
		assertEquals("53", list.slots[1].name);

		Harness.press('8', '5', '8', '5');
		Harness.waitFor(() -> list.state == 80 && list.slotLabels[1] == null);
		assertEquals("[1]54:小红", list.slotLabels[0]);

		Harness.press('5', '5');
		Harness.waitFor(() -> App.screenManager.entered);
		assertNull(App.currentScreen);
		Harness.waitFor(() -> Harness.top() instanceof TextMenu);
		assertTrue(Harness.text((TextMenu)Harness.top()).startsWith("小红的主菜单\n1.地图"));
		// Clearing the in-memory settings first makes the check depend on what loadPreferences
		// reads back.
		App.settings.removeAllElements();
		App.loadPreferences();
		assertEquals("alice", App.getSetting("usr"));
	}
}
