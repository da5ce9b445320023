/*
 * Walks StandInServer's map m1 from the main menu. The first answer carries the map bytes, which
 * must be cached, and the move to room 102 must then come without bytes. The test also toggles the
 * overview with '*' and expects a refusal for a room marked unexplored. It then looks at the
 * lighthouse room and leaves, once by the prompt and once by the map's right key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest
{
	/**
	 * FIRE opens the menu for the room under the cursor; in the server's room menu '1' is move and
	 * '2' is look.
	 */
	private static void choose(char item) throws Exception
	{
		Harness.press(Harness.FIRE);
		Harness.waitFor(() -> Harness.top() instanceof TextMenu);
		Harness.press(item);
	}

	@Test
	public void mapFromBytesThenFromTheCacheMovesRefusesUnexploredRoomsAndLeaves() throws Exception
	{
		Harness.enterGame("ivy");
		Harness.press('1');
		Harness.waitFor(() -> Harness.top() instanceof MapView);
		MapView map = (MapView)Harness.top();
		assertEquals("新手岛", map.title);
		// The server sends start 101 and target 103, the first and third rooms in its list, so the
		// indexes are 0 and 2 and the cursor starts on the target.
		assertEquals(0, map.startIndex);
		assertEquals(2, map.targetIndex);
		assertEquals(2, map.cursor);
		assertNotNull(App.getMapCache("m1"));
		boolean overview = map.overview;
		Harness.press('*');
		assertEquals(!overview, map.overview);

		Harness.press(Harness.LEFT_ARROW);
		assertEquals(1, map.cursor);
		choose('1');
		Harness.waitFor(() -> Harness.top() instanceof MapView && Harness.top() != map);
		MapView moved = (MapView)Harness.top();
		assertEquals(1, moved.startIndex);
		assertTrue(App.screenManager.menuData.contains(">酒馆|"));
		Harness.frames(10);
		// The server sends the map bytes only to a client whose "#maps" list lacks m1, so after
		// the move none may reach the inbox.
		for (int i = 0; i < App.inbox.size(); i++)
			assertFalse(App.inbox.elementAt(i) instanceof byte[]);

		Harness.press(Harness.PAGE_DOWN, Harness.PAGE_DOWN);
		// Two pages down from index 1 land on index 4, room 105, whose palette index 5 marks it
		// unexplored.
		assertEquals(4, moved.cursor);
		choose('1');
		Harness.waitFor(() -> Harness.top() instanceof TextMenu && Harness.text((TextMenu)Harness.top()).contains("尚未探索"));
		Harness.press(Harness.LEFT);
		assertSame(moved, Harness.top());

		Harness.press(Harness.LEFT_ARROW);
		choose('2');
		// Left from index 4 is index 3, room 104, named 灯塔.
		Harness.menu("灯塔");

		// The prompt's OK brings the main menu; leaving the map by its right key leaves nothing
		// open, and a soft key asks for the main menu again.
		Harness.press(Harness.LEFT);
		Harness.menu("ivy的角色的主菜单");
		Harness.press('1');
		Harness.waitFor(() -> Harness.top() instanceof MapView);
		Harness.press(Harness.RIGHT);
		assertNull(Harness.top());
		Harness.press(Harness.LEFT);
		Harness.menu("ivy的角色的主菜单");
	}
}
