/*
 * Checks the network test behind cover entry 0 against StandInServer's HTTP port. Setup starts the
 * server and the app without ua_finish, then picks 网络A through cover entry 3. The methods share
 * state, so they run in name order. a_ expects one passing test that stores the getua number and
 * is not repeated. b_ stops the server and forgets the earlier results, then expects each failed
 * try to mark one network and the next try to use the other.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTestTest
{
	@BeforeClass
	public static void chooseNetworkA() throws Exception
	{
		server.StandInServer.start(8000, 80, new java.io.File("target/photos"));
		Harness.start("usr", "carol", "pwd", "pw");
		Harness.coverEntry(3);
		Harness.press('5', '1');
		assertEquals(0, App.connectMode);
	}

	// Cover entry 0: the network test prompt, closed when the settings info shows; the info's OK
	// and back on the zone menu leave the cover. Returns the info's text.
	private static String pressEntry0() throws Exception
	{
		Harness.coverEntry(0);
		Harness.press('5');
		Harness.waitFor(() -> Harness.top() instanceof TextMenu && Harness.text((TextMenu)Harness.top()).startsWith("设置信息\n"));
		String text = Harness.text((TextMenu)Harness.top());
		// One screen means the test prompt has already closed and only the settings info remains.
		assertEquals(1, App.screenManager.screens.size());
		Harness.press(Harness.LEFT);
		Harness.menu("选择服务器");
		Harness.press(Harness.RIGHT);
		assertNull(Harness.top());
		return text;
	}

	private static void forget(String key)
	{
		// Removes the key and the element after it, its value; a key that is absent gives index
		// -1, on which removeElementAt throws.
		int i = App.settings.indexOf(key);
		App.settings.removeElementAt(i);
		App.settings.removeElementAt(i);
	}

	@Test
	public void a_throughTheProxyTheNumberIsKeptAndTheTestIsNotRepeated() throws Exception
	{
		assertTrue(pressEntry0().contains("您当前的连接方式是:网络A"));
		// StandInServer's getua answers "1380000" followed by a four-digit counter.
		assertTrue(App.getSetting("uaver").matches("1380000\\d{4}"));
		assertEquals("1", App.getSetting("ua_finish"));
		// Reloading from storage after clearing shows ua_ed0 was saved, not just kept in memory.
		App.settings.removeAllElements();
		App.loadPreferences();
		assertEquals("1", App.getSetting("ua_ed0"));
		// Cover entry 0 is still selected, so '5' now shows the settings info at once instead of
		// running the test again.
		Harness.press('5');
		assertTrue(Harness.text((TextMenu)Harness.top()).startsWith("设置信息\n"));
		Harness.press(Harness.LEFT, Harness.RIGHT);
	}

	@Test
	public void b_withoutTheServerTheTestEndsAndTheNextTriesTheOtherNetwork() throws Exception
	{
		server.StandInServer.stop();
		forget("ua_finish");
		forget("ua_ed0");
		forget("uaver");
		pressEntry0();
		assertEquals("1", App.getSetting("ua_ed0"));
		assertNull(App.getSetting("ua_ed1"));
		pressEntry0();
		assertEquals("1", App.getSetting("ua_ed1"));
		// Two failures mark both networks but never set ua_finish.
		assertNull(App.getSetting("ua_finish"));
	}
}
