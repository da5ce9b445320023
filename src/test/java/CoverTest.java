/*
 * Walks the cover before login. Name order and the a_ and b_ prefixes run the rules prompt and the
 * menu-group test before the selector, help and network tests, which expect the cover to be shown
 * already.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoverTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Harness.start();
	}

	@Test
	public void a_theRulesPromptsOkShowsTheCover() throws Exception
	{
		Harness.waitFor(() -> Harness.top() instanceof TextMenu);
		TextMenu rules = (TextMenu)Harness.top();
		// Mode 4 is what the "(i)" option gives in openMenu; softKeys entries 1 and 3 are the two
		// labels from createPair.
		assertEquals(4, rules.mode);
		assertEquals("进入", rules.softKeys[1]);
		assertEquals("退出", rules.softKeys[3]);
		assertTrue(Harness.text(rules).contains("欢迎进入"));
		Harness.press(Harness.LEFT);
		// Accepting the rules leaves no stacked screen and makes the character select screen the
		// base.
		assertNull(Harness.top());
		assertTrue(App.currentScreen instanceof CharacterSelect);
	}

	@Test
	public void b_aServerMenuOfALowerGroupClosesTheHigherOnes() throws Exception
	{
		App.inbox.addElement("<menu(g:c)>丙|[1]一");
		App.inbox.addElement("<menu(g:b)>乙|[1]一");
		Harness.menu("乙");
		// Once group b is opened after group c, only one dialog remains on the stack.
		assertEquals(1, App.dialogStack.size());
		Harness.press(Harness.RIGHT, Harness.RIGHT);
		assertNull(Harness.top());
	}

	@Test
	public void selectorWrapsAround() throws Exception
	{
		Harness.coverEntry(0);
		// From entry 0, '2' wraps to the last of six entries, 5, and '8' wraps back to 0.
		Harness.press('2');
		assertEquals(5, Harness.cover().selectedIndex);
		Harness.press('8');
		assertEquals(0, Harness.cover().selectedIndex);
	}

	@Test
	public void helpShowsAndClosesOnOk() throws Exception
	{
		Harness.coverEntry(4);
		Harness.press('5');
		TextMenu help = (TextMenu)Harness.top();
		assertTrue(Harness.text(help).startsWith("帮助信息\n"));
		assertTrue(Harness.text(help).contains("游戏操作"));
		Harness.press(Harness.LEFT);
		assertNull(Harness.top());
	}

	@Test
	public void networkMenuSetsTheConnectionAndBackKeepsIt() throws Exception
	{
		Harness.coverEntry(3);
		Harness.press('5');
		TextMenu menu = (TextMenu)Harness.top();
		// The menu opens with the current connect mode selected; '2' picks mode 1 and closes it,
		// and reopening it then backing out with RIGHT keeps mode 1.
		assertEquals(App.connectMode, menu.selection);
		Harness.press('2');
		assertNull(Harness.top());
		assertEquals(1, App.connectMode);
		Harness.press('5', Harness.RIGHT);
		assertNull(Harness.top());
		assertEquals(1, App.connectMode);
	}
}
