/*
 * Exercises the main menu StandInServer sends for dave's character: key moves, the number form of
 * 捐献金币, a submenu with hook labels, groups popped by back, paged notices and a prompt's options.
 * The game is entered once for the class. Each test therefore starts with main() and returns to
 * the main menu for the next one, in whatever order they run.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
	@BeforeClass
	public static void enter() throws Exception
	{
		Harness.enterGame("dave");
	}

	private static TextMenu main() throws Exception
	{
		return Harness.menu("dave的角色的主菜单");
	}

	@Test
	public void upDownAndSelectSendTheItemsCommand() throws Exception
	{
		main();
		Harness.press(Harness.UP);
		// UP from item 0 wraps to 9, the last of the ten items; four DOWNs then wrap through 0, 1
		// and 2 to 3, the help item, whose prompt is 聊天说明.
		assertEquals(9, main().selection);
		Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE);
		Harness.menu("聊天说明");
		Harness.press(Harness.LEFT);
		main();
	}

	// 捐献金币 asks for a number; an empty one or back brings the main menu, a number is given.
	private static void donate(String number, String command) throws Exception
	{
		main();
		Harness.press('6');
		Harness.waitFor(() -> App.currentDisplayable instanceof javax.microedition.lcdui.Form);
		Harness.field(0).setString(number);
		Harness.command(command);
	}

	@Test
	public void anEmptyOrCancelledNumberBringsTheMainMenuBack() throws Exception
	{
		donate("", "确定");
		donate("", "返回");
		// The server parses the number after "gold" back into the text, so 12 comes back as
		// 你捐献了12金币。.
		donate("12", "确定");
		assertTrue(Harness.text(Harness.menu("捐献")).contains("你捐献了12金币。"));
		Harness.press(Harness.LEFT);
		main();
	}

	@Test
	public void aSubmenuListsHookLabelsAndEntries() throws Exception
	{
		main();
		Harness.press('5');
		TextMenu bag = Harness.menu("背包");
		// substring(3) drops the title line "背包\n"; '2' then sends the hook 'b', and the server's
		// 'b' - 'a' + 1 gives 第2种操作.
		assertEquals("1.查看\n2.使用\n3.装备\n4.整理\n", Harness.text(bag).substring(3));
		Harness.press('2');
		assertTrue(Harness.text(Harness.menu("背包")).contains("第2种操作"));
		Harness.press(Harness.LEFT);
		main();
	}

	@Test
	public void backPopsTheGroupsOneByOne() throws Exception
	{
		main();
		Harness.press('7');
		TextMenu shop = Harness.menu("商店");
		// 'b' is the "(g:b)" group of the shop menu, set apart from the main menu's "(g:a)".
		assertEquals('b', shop.groupChar);
		// '1' picks 苹果 and DOWN, FIRE take its second option "[ 5]", so the server gets "shop 苹果
		// 5" and splits it into the item and the count.
		Harness.press('1', Harness.DOWN, Harness.FIRE);
		assertTrue(Harness.text(Harness.menu("商店")).contains("你买了5个苹果"));
		Harness.press(Harness.LEFT);
		main();
		Harness.press('7');
		Harness.menu("商店");
		// RIGHT pops only the shop's group, leaving one screen and one dialog, the main menu;
		// RIGHT on that last group must keep it open.
		Harness.press(Harness.RIGHT);
		assertEquals(1, App.screenManager.screens.size());
		assertEquals(1, App.dialogStack.size());
		main();
		Harness.press(Harness.RIGHT);
		main();
		assertEquals(1, App.screenManager.screens.size());
	}

	@Test
	public void pagingPastTheEndSendsTheDownLinkAndOnePageUpTheUpLink() throws Exception
	{
		main();
		Harness.press('8');
		TextMenu page = Harness.menu("公告");
		assertEquals("第1页", page.footerText);
		// Page 1 carries the down link "news 2", so paging past its end swaps in the next page;
		// the loop stops once the shown menu changes, or after ten presses.
		for (int i = 0; i < 10 && Harness.top() == page; i++)
			Harness.press(Harness.PAGE_DOWN);
		assertEquals("第2页", Harness.menu("公告").footerText);
		Harness.press('4');
		assertEquals("第1页", Harness.menu("公告").footerText);
		Harness.press(Harness.LEFT);
		main();
	}

	@Test
	public void aPromptsLeftKeyOpensItsOptions() throws Exception
	{
		main();
		Harness.press('9');
		TextMenu info = Harness.menu("角色信息");
		// Border style 1 comes from the prompt's "(b:1)"; its left key opens the "(o:...)"
		// options, and FIRE on the first sends "info 1", answered with the strength line.
		assertEquals(1, info.borderStyle);
		Harness.press(Harness.LEFT);
		assertNotNull(info.subMenu);
		Harness.press(Harness.FIRE);
		assertTrue(Harness.text(Harness.menu("角色信息")).contains("力量：10"));
		Harness.press(Harness.LEFT);
		main();
	}
}
