/*
 * Enters the game and opens a grid from the main menu with '2'. It checks that a cell's FIRE and
 * the RIGHT key both lead to server menus. It also checks that a zero-cell table adds no screen
 * yet still leaves the inbox.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GridTest
{
	@Test
	public void aCellSendsItsCommandBackSendsTheCancelAndEmptyTablesAreRefused() throws Exception
	{
		Harness.enterGame("jack");
		Harness.press('2');
		Harness.waitFor(() -> Harness.top() instanceof GridList);
		Harness.press(Harness.FIRE);
		assertTrue(Harness.text(Harness.menu("jack")).contains("角色数：1"));
		Harness.press(Harness.LEFT);
		Harness.menu("jack的角色的主菜单");

		Harness.press('2');
		Harness.waitFor(() -> Harness.top() instanceof GridList);
		Harness.press(Harness.RIGHT);
		Harness.waitFor(() -> Harness.top() instanceof TextMenu);
		Harness.menu("jack的角色的主菜单");
		assertEquals(1, App.screenManager.screens.size());

		App.inbox.addElement("<table(cells:0*2)>空|a|b");
		// Three frames give listenForData time to take the table.
		Harness.frames(3);
		assertEquals(1, App.screenManager.screens.size());
		assertFalse(App.inbox.contains("<table(cells:0*2)>空|a|b"));
	}
}
