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
		Harness.waitFor(() -> App.currentScreen instanceof CharacterSelect);
		Harness.cover().selectedIndex = 3;
		Harness.press('5', '1');
		assertEquals(0, App.connectMode);
	}

	// Cover entry 0: the network test prompt, then the settings info; returns its text.
	private static String pressEntry0() throws Exception
	{
		App.opponentInfo.screens.removeAllElements();
		Harness.cover().selectedIndex = 0;
		Harness.press('5');
		Harness.waitFor(() -> Harness.text((TextMenu)Harness.top()).startsWith("设置信息\n"));
		return Harness.text((TextMenu)Harness.top());
	}

	private static void forget(String key)
	{
		int i = App.settings.indexOf(key);
		App.settings.removeElementAt(i);
		App.settings.removeElementAt(i);
	}

	@Test
	public void a_throughTheProxyTheNumberIsKeptAndTheTestIsNotRepeated() throws Exception
	{
		assertTrue(pressEntry0().contains("您当前的连接方式是:网络A"));
		assertTrue(App.getSetting("uaver").matches("1380000\\d{4}"));
		assertEquals("1", App.getSetting("ua_finish"));
		App.settings.removeAllElements();
		App.loadPreferences();
		assertEquals("1", App.getSetting("ua_ed0"));
		App.opponentInfo.screens.removeAllElements();
		Harness.press('5');
		assertTrue(Harness.text((TextMenu)Harness.top()).startsWith("设置信息\n"));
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
		assertNull(App.getSetting("ua_finish"));
	}
}
