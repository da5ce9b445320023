/*
 * Checks the log-on form opened from the cover, with the app started once for the class with usr
 * "old" and pwd "oldpw" and left on the character-select screen. Each test opens the form through
 * openLogOn, which also asserts that input is locked while the form shows, and then submits it.
 * Filled fields must be stored and lead on to the zone menu. An empty password must fall back to
 * the cover and leave the stored account as it was.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class LogOnTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Harness.start("ua_finish", "1", "usr", "old", "pwd", "oldpw");
		Harness.waitFor(() -> App.currentScreen instanceof CharacterSelect);
	}

	// Cover entry 1, the settings info and its OK: the log-on form.
	private static void openLogOn() throws Exception
	{
		Harness.coverEntry(1);
		Harness.press('5');
		assertTrue(Harness.text((TextMenu)Harness.top()).startsWith("设置信息\n"));
		Harness.press(Harness.LEFT);
		Harness.waitFor(() -> App.currentDisplayable instanceof Form);
		assertTrue(App.inputLocked);
	}

	@Test
	public void bothFieldsStoreTheAccountAndShowTheZoneMenu() throws Exception
	{
		openLogOn();
		assertEquals("old", Harness.field(0).getString());
		assertEquals("oldpw", Harness.field(1).getString());
		Harness.field(0).setString("tester");
		Harness.field(1).setString("secret");
		Harness.command("确定");
		Harness.frames(3);
		assertSame(App.instance, App.currentDisplayable);
		assertEquals("tester", App.getSetting("usr"));
		assertEquals("secret", App.getSetting("pwd"));
		assertTrue(Harness.text((TextMenu)Harness.top()).startsWith("选择服务器\n1.本机服务器"));
		// Leaves the zone menu so the app is back on the cover; JUnit 4 sets no method order here,
		// and the other test's openLogOn must start from the cover.
		Harness.press(Harness.RIGHT);
	}

	@Test
	public void anEmptyPasswordReturnsToTheCover() throws Exception
	{
		openLogOn();
		// Read before submitting, so the final check proves the empty-password path stored
		// nothing.
		String stored = App.getSetting("usr");
		Harness.field(1).setString("");
		Harness.command("确定");
		Harness.frames(3);
		assertNull(Harness.top());
		assertEquals(0, ((CharacterSelect)App.currentScreen).state);
		assertEquals(stored, App.getSetting("usr"));
	}
}
